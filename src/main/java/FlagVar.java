/**
 * Holds one named script variable with its current value and a separately kept saved value.
 */
public final class FlagVar { // 脚本变量
    String name;
    int value;
    int savedValue;
}
