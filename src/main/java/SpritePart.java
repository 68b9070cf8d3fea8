// 一帧: 碰撞框、攻击框和子图像 {矩形, dx, dy, 变换}
public class SpritePart {
    Hand collisionRect = new Hand();
    Hand attackRect = new Hand();
    int[][] parts;
}
