// 一个动画: 帧序号列表
public class Animation {
    int[] frames;
}
