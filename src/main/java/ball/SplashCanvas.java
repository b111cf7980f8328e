package ball;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen: the first paint starts a loop whose first tick stops it, plays a tone and
 * switches to the game.
 */
public class SplashCanvas
    extends FullCanvas {

  //启动画面图片
  private Image splashImage = null;

  private GameLoop loop = null;

  //加载完成后执行的方法
  public void finishLoading() {
    //停止启动画面，进入游戏画面
    loop.stop();
    loop = null;
    //播放铃声
    //铃声数据
    byte[] midiData = new byte[] {2, 74, 58, 64, 4, 0, 49, 38, 70, 36, 98, 69, -92, 32, -125, 13,
        33, 4, -107, -119, 88, -107, 105, 8, 17, 105, 8, 17, -119, 88, -104, 105, 8, 24, 105, 8, 22,
        -119, 88, -109, 72, 0};
    Sound soundObject = new Sound(midiData, Sound.FORMAT_TONE);
    soundObject.play(1);

    //启动游戏
    CatMID.startGame();
  }

  public SplashCanvas() {
    try {
      loadResources();
    }
    catch (Exception e) {
    }
  }

  // 实现启动界面的初始化加载
  private void loadResources() throws Exception {
    // 创建图片,加载图片资源
    splashImage = Image.createImage("/st.png");

    loop = new GameLoop(this, 50);
  }

  protected void paint(Graphics g) {
    int width = getWidth();
    int height = getHeight();
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, width, height);

    if (splashImage != null) {
      // 画出启动画面
      g.drawImage(splashImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
      g.setColor(0);
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.drawString("载入中，请等待....", 4, height - 20, Graphics.LEFT | Graphics.TOP);
    }
    // Called on every paint; later calls do nothing because start returns false unless the loop is
    // stopped, and none is made once finishLoading has set loop to null.
    if (loop != null) {
      loop.start();
    }
  }
}
