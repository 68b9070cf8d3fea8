/*
 * Stand-in for the SMS billing service (短信计费), which cannot be had here.
 * It sends nothing and answers unpaid: send() returns false, so nothing is unlocked.
 * Only a test's own call may set answerPaid.
 */
public final class Billing {
    static boolean answerPaid; // 只有测试可以设置
    static boolean inProgress;
    static int itemId, unitPrice, totalNeeded, itemCost, credits, sentCount;
    static String portCode, port, altPortCode, altPort;

    public static void init() {
        portCode = "DDZ";
        port = "10660000";
        altPortCode = "DDZ0";
        altPort = "10660001";
    }

    // 准备计费：武将(itemId < 20)一条，关卡(22/33/44/55)两条，每条2元
    public static boolean prepare() {
        unitPrice = 2;
        totalNeeded = itemId < 20 ? 1 : 2;
        itemCost = totalNeeded;
        return true;
    }

    public static String priceNote() {
        return "资费" + unitPrice * totalNeeded + "元";
    }

    public static boolean send(String code, String number, boolean counts) {
        if (!answerPaid) {
            return false;
        }
        if (counts) {
            credits++;
            sentCount++;
        }
        return true;
    }
}
