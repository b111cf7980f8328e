/*
 * Draws a character with a bubble at a fixed position and plays a short flash animation. update is
 * called once per frame: it advances a frame counter, starts the animation at frame 0 on request,
 * ends it after flashFrames frames, and returns true on frame 3 of a playing animation. draw picks
 * its images from the same counter: a falling flame for frames 0 to 3, then an explosion that
 * shifts together with the bubble.
 */
package ball;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlayerSprite {

  //动画的绘制坐标
  private int posX = 0;
  private int posY = 0;

  //动画数据
  private int animFrame = 100;
  private int flashFrames = 8;

  //动画序列图像
  private Image bubbleImage;
  private Image explosionImage;
  private Image idleImage;
  private Image activeImage;
  private Image flameImage;

  //标识动画是否正在播放
  private boolean active = false;

  public PlayerSprite(int posX, int posY) throws Exception {
    this.posX = posX;
    this.posY = posY;

    bubbleImage = Image.createImage("/pao.png");
    explosionImage = Image.createImage("/ex.png");
    idleImage = Image.createImage("/p.png");
    flameImage = Image.createImage("/f.png");
    activeImage = Image.createImage("/p1.png");

  }

  void reset() {
    active = false;
    // 100 is past flashFrames, so the sprite stays idle until update is asked to activate it.
    animFrame = 100;
  }

  //根据传入的状态，开始播放动画
  //shouldActivate为true且动画未在播放时，从第0帧开始播放
  //播放超过flashFrames帧后停止
  boolean update(boolean shouldActivate) {
    animFrame++;
    // A request while already playing neither restarts nor extends the run. Trace: activation sets
    // 0; the next three calls give 1, 2 and 3, and that third call returns true; the call that
    // reaches 9 ends the animation.
    if (shouldActivate && !active) {
      active = true;
      animFrame = 0;
    }
    else if (animFrame > flashFrames) {
      active = false;
    }
    //当animFrame为3且正在播放时返回true
    return (animFrame == 3) && active;
  }

  void draw(Graphics g) throws Exception {
    int yOffset = 15;
    int sOffset = 0;
    //激活状态显示
    if (active) {
      g.drawImage(activeImage, posX, posY, Graphics.TOP | Graphics.LEFT);
      if (animFrame > 3) {
        // Example with flashFrames 8: frame 4 gives (8 - 1) / 2 = 3 and frame 8 gives 1, so the
        // explosion and bubble move back left as the flash ends.
        sOffset = (flashFrames - (animFrame - 3)) / 2;
        g.drawImage(explosionImage, posX + 3 + sOffset, posY + yOffset + 8,
                    Graphics.VCENTER | Graphics.HCENTER);
      }
      else {
        // The flame moves down 3 pixels per frame, from 15 to 24 pixels below the top.
        g.drawImage(flameImage, posX + 15, posY + 15 + animFrame * 3,
                    Graphics.TOP | Graphics.LEFT);
      }
    }
    else {
      g.drawImage(idleImage, posX, posY, Graphics.TOP | Graphics.LEFT);
    }
    g.drawImage(bubbleImage, posX + sOffset, posY + yOffset, Graphics.TOP | Graphics.LEFT);
  }

  int getCenterX() {
    return posX + 2;
  }

  int getBottomY() {
    return posY + 22;
  }
}
