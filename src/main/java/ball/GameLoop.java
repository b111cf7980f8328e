/*
 * Drives one screen's frame loop on its own thread: each constructor binds it to one of a game,
 * splash or ranking canvas, and run calls that canvas's per-frame method, then sleeps so frames
 * start about frameDelay milliseconds apart. A volatile state byte moves between stopped, running
 * and paused. start and resume set running and launch a new thread, while stop and pause only
 * change state and clear the thread field. isCommandAllowed lets callers test a transition first,
 * with CMD_START, CMD_RESUME and the paused and stopped constants used as commands.
 */
package ball;

public class GameLoop implements Runnable {

  public static final byte STATE_STOPPED = 0;
  public static final byte STATE_RUNNING = 1;
  public static final byte STATE_PAUSED = 2;

  /**
   * Command codes continue after the state values, so isCommandAllowed can take states and
   * commands in one byte switch without clashes.
   */
  public static final byte CMD_START = 3;
  public static final byte CMD_RESUME = 4;

  private GameCanvas gameCanvas = null;
  private SplashCanvas splash = null;
  private RankCanvas rankingCanvas = null;

  /**
   * Every constructor overwrites this default.
   */
  private int frameDelay = 50;
  /**
   * The thread allowed to run; run compares itself against it, so replacing or clearing it retires
   * an older thread.
   */
  private volatile Thread thread = null;

  private volatile byte state = STATE_STOPPED;

  public GameLoop(GameCanvas gameCanvas, int frameDelay) {
    this.gameCanvas = gameCanvas;
    this.frameDelay = frameDelay;
  }

  public GameLoop(RankCanvas rankingCanvas, int frameDelay) {
    this.rankingCanvas = rankingCanvas;
    this.frameDelay = frameDelay;
  }

  public GameLoop(SplashCanvas splashCanvas, int frameDelay) {
    this.splash = splashCanvas;
    this.frameDelay = frameDelay;
  }

  byte getState() {
    return state;
  }

  void setFrameDelay(int frameDelay) {
    this.frameDelay = frameDelay;
  }

  /**
   * Pause and stop only change state; the thread leaves at the next loop check, so a tick already
   * in progress still finishes. A thread that is no longer the current one leaves too, so a
   * resume or start before that check runs the new thread alone.
   */
  public void run() {
    // 记录当前时间
    long time = System.currentTimeMillis();

    // 只有状态为运行时才继续执行循环内容
    while (state == GameLoop.STATE_RUNNING && thread == Thread.currentThread()) {
      // Any exception in a tick or in the sleep is dropped, and the loop goes on while still
      // running.
      try {
        // 如果在执行游戏线程
        if (gameCanvas != null) {
          gameCanvas.onTick();
        }
        // 执行启动画面的线程方法
        else if (splash != null) {
          splash.finishLoading();
        }
        // 执行排行榜画面的线程方法
        else if (rankingCanvas != null) {
          rankingCanvas.finishLoading();
        }
        // Example: with delay 60, a 20 ms tick sleeps 40 ms; a 70 ms tick does not sleep and the
        // next tick starts at once.
        long delta = System.currentTimeMillis() - time;
        if (delta < frameDelay) {
          Thread.sleep(frameDelay - delta);
        }

        // Taken after the sleep, so the next delta counts only the next tick's own work.
        time = System.currentTimeMillis();
      }
      catch (Exception e) {
      }
    }
  }

  /**
   * Only a stopped loop starts; a paused one must go through resume.
   */
  boolean start() {
    if (state != GameLoop.STATE_STOPPED) {
      return false;
    }
    state = GameLoop.STATE_RUNNING;
    thread = new Thread(this);
    thread.start();
    return true;
  }

  //检查是否允许命令
  boolean isCommandAllowed(byte command) {
    switch (command) {
      case CMD_RESUME:
        if (state != GameLoop.STATE_PAUSED) {
          return false;
        }
        break;
        //暂停命令
      case STATE_PAUSED:
        if (state != GameLoop.STATE_RUNNING) {
          return false;
        }
        break;
        //终止命令
      case STATE_STOPPED:
        if ( (state != GameLoop.STATE_RUNNING) &&
            (state != GameLoop.STATE_PAUSED)) {
          return false;
        }
        break;
        //开始命令
      case CMD_START:
        if (state != GameLoop.STATE_STOPPED) {
          return false;
        }
        break;
      // Any other byte is allowed.
      default:

    }
    return true;
  }

  //恢复暂停后的游戏
  boolean resume() {
    if (state != GameLoop.STATE_PAUSED) {
      return false;
    }
    state = GameLoop.STATE_RUNNING;
    thread = new Thread(this);
    thread.start();

    return true;
  }
  //结束游戏循环
  boolean stop() {
    if (state == GameLoop.STATE_STOPPED) {
      return false;
    }
    thread = null;

    state = GameLoop.STATE_STOPPED;
    return true;
  }

  //暂停游戏循环线程
  boolean pause() {
    if (state != GameLoop.STATE_RUNNING) {
      return false;
    }
    thread = null;
    state = GameLoop.STATE_PAUSED;
    return true;
  }
}
