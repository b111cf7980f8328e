/*
 * Runs the game screen: a full-screen canvas that owns the board view, a pop-up menu and a
 * GameLoop whose thread calls onTick each frame to update the board and repaint. Key presses go
 * first to the menu and the right soft key (start, pause, resume). Only while the loop is running
 * and the menu is closed do they reach the board, as moves matched against the stored arrow
 * labels. When the board reports game over, the score is placed into a ten-entry descending table
 * and, if it ranks, a ScoreSubmitForm collects a nickname that comes back through saveScore. Key
 * labels, the table and the sound, upload and phone settings are persisted as one record in the
 * record store.
 */
package ball;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas
{
    // 昵称输入框
    private TextBox nameInput = null;

    // 游戏界面
    private GameView board;
    // 游戏主循环
    private GameLoop gameLoop;
    // 游戏界面渲染刷新间隔
    private short frameDelay = 60;
    /**
     * Name of the record store that loadData and saveData share; both open it with create set to
     * true, so the first run makes an empty store.
     */
    private String recordStoreName = "blex";
    // 键位设置画面
    private KeyConfigCanvas settings;

    // 定义按键名称
    private String[] arrowLabels = {"←", "→", "↑", "↓"};

    // 定义按键功能名称
    private String[] controlHints = {"左移动", "右移动", "旋转", "加速下落"};
    /**
     * Score of the last finished round; finishRound sets it and startGame clears it to 0.
     */
    private int lastScore = 0;
    //得分在有序数组中的位置，从0开始，找不到为-1
    private byte scoreSlot = -1;

    // 加载控制界面图片
    private Image playIcon, resumeIcon, pauseIcon, menuIcon;

    // 游戏控制界面画面
    private MenuList menu;
    // 保存分数列表
    private int[] scores = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Parallel to scores, which is kept in descending order: entry i names scores[i], and
     * insertScore shifts both arrays together.
     */
    private String[] nicknames = {"", "", "", "", "", "", "", "", "", ""};
    // 设置菜单项显示内容
    private String[] menuItems = {"新游戏", "设置", "帮助", "排行榜", "推荐给朋友", "退出"};

    /**
     * Any exception from init is dropped, so fields assigned after the failing step, such as the
     * menu or the icons, stay null.
     */
    public GameCanvas()
    {
        try
        {
            init();
        }
        catch (Exception ignored)
        {
        }
    }

    //游戏主循环，包括绘制(paint)和游戏主逻辑(update)
    public void onTick()
    {
        // 当弹出菜单显示时 停止更新
        if (menu.isOpen())
        {
            return;
        }
        // board.update returns true once the round is over; finishRound then stops the loop, so
        // this thread leaves run after the current tick.
        boolean gameOver = board.update();
        if (gameOver)
        {
            finishRound();
        }
        // 刷新画面
        repaint();
        // serviceRepaints blocks until the paint is done, so each tick's frame is drawn before
        // GameLoop measures the time spent and sleeps.
        serviceRepaints();
    }

    private void init() throws Exception
    {
        settings = new KeyConfigCanvas(CatMID.instance, this);
        board = new GameView(getWidth(), getHeight());
        //frame delay
        gameLoop = new GameLoop(this, frameDelay);
        // Overwrites the default arrowLabels, nicknames, scores and the KeyConfigCanvas settings
        // with the stored record, if one exists.
        loadData();
        // MenuList subtracts its own height from this y, so getHeight() - 1 is the bottom
        // reference, the same row the soft-key icons are anchored to.
        menu = new MenuList(menuItems, 1, (getHeight() - 1));

        playIcon = Image.createImage("/pl.png");
        pauseIcon = Image.createImage("/ps.png");

        resumeIcon = Image.createImage("/rs.png");
        menuIcon = Image.createImage("/mm.png");
    }

    /**
     * Precondition: scoreSlot is the valid index set by the last finishRound; ScoreSubmitForm is
     * only shown when it is. The score was already written there, so this only sets the name,
     * stores the upload choice and phone in KeyConfigCanvas and persists everything.
     */
    void saveScore(String name, String phone, boolean upload)
    {
        //如果昵称为空，赋值默认值
        nicknames[scoreSlot] = name;
        // An empty nickname, which ScoreSubmitForm's checks let through, is stored as Player.
        if (nicknames[scoreSlot].length() == 0)
        {
            nicknames[scoreSlot] = "Player";
        }

        KeyConfigCanvas.uploadScores = upload;
        KeyConfigCanvas.phoneNumber = phone;
        saveData();
    }

    // 开始游戏
    private void startGame()
    {
        //不允许开始游戏，就返回
        if (!gameLoop.isCommandAllowed(GameLoop.CMD_START))
        {
            return;
        }

        //设置游戏初始状态
        scoreSlot = -1;
        // Clearing scoreSlot and lastScore stops the ranking view from highlighting the previous
        // round's entry.
        lastScore = 0;
        board.reset();

        //开启游戏线程
        gameLoop.start();
        repaint();
    }

    // 结束游戏
    private void stopGame()
    {
        //不允许结束游戏，就返回
        if (!gameLoop.isCommandAllowed(GameLoop.STATE_STOPPED))
        {
            return;
        }
        // isCommandAllowed treats STATE_STOPPED as the stop command, passing it from running or
        // paused; stop then clears the thread so run exits at its next check.
        gameLoop.stop();
    }

    //暂停本轮游戏
    void pauseGame()
    {
        //不允许暂停游戏，就返回
        if (!gameLoop.isCommandAllowed(GameLoop.STATE_PAUSED))
        {
            return;
        }

        // STATE_PAUSED is the pause command and passes only while running; the loop thread exits
        // at its next check.
        gameLoop.pause();
    }

    //本轮游戏结束，输入名字保存到记录，并将记录重新排列
    private void finishRound()
    {
        //结束游戏
        gameLoop.stop();
        //获得当前得分
        lastScore = board.getScore();
        //将当前得分添加到记录中
        scoreSlot = insertScore(lastScore);
        //如果记录有提高，需要用户输入昵称
        if (scoreSlot >= 0 && lastScore > 0)
        {
            // insertScore only opens a slot; the score is written here, and only for a positive
            // score.
            scores[scoreSlot] = lastScore;
            // The nickname still in the slot is offered as the default name, with the stored phone
            // and upload choice pre-filled.
            ScoreSubmitForm scoreForm = new ScoreSubmitForm(this, nicknames[scoreSlot], KeyConfigCanvas.phoneNumber,
                    lastScore, KeyConfigCanvas.uploadScores);
            CatMID.getDisplay().setCurrent(scoreForm);
        }
        //更新游戏UI
        repaint();
    }

    private void showHelp()
    {
        String msg = "【说明】\n皮皮猪理不清仓库里的彩球了，你能帮帮她吗？\n【规则】\n三个以上同色彩球堆在一起就会消失入库，每次入库的同色彩球越多得分越高。\n【操作】\n上键转动彩球堆，左右键左右移动彩球堆，下键加速彩球堆降落。\n通过菜单设置可以改变键盘操作方式。\n【提示】\n趁开头速度慢的时候一次多消些同色彩球可以多挣分哦，一次消13个同色彩球可以得1024分。";

        HelpForm helpForm = new HelpForm(this, "", msg);
        CatMID.getDisplay().setCurrent(helpForm);
    }

    private void showSettings()
    {
        // 更新游戏设置标签
        settings.setItems(controlHints, arrowLabels);
        CatMID.getDisplay().setCurrent(settings);
    }

    void showRanking()
    {
        RankCanvas rankCanvas = new RankCanvas(this);
        // scoreSlot lets the ranking highlight the entry just added; -1 highlights nothing.
        rankCanvas.setup(nicknames, scores, scoreSlot, KeyConfigCanvas.uploadScores, KeyConfigCanvas.phoneNumber);
        CatMID.getDisplay().setCurrent(rankCanvas);
    }

    // 恢复游戏
    private void resumeGame()
    {
        if (!gameLoop.isCommandAllowed(GameLoop.CMD_RESUME))
        {
            return;
        }

        // resume starts a fresh loop thread; a thread left over from before the pause exits
        // because it is no longer the current one.
        gameLoop.resume();
        repaint();
    }

    //将得分插入到有序数组中，返回得分在有序数组中的位置，从0开始
    //score小于scores所有元素，插入失败，返回-1
    private byte insertScore(int score)
    {
        // Scans from the top for the first entry the score is at least equal to, so a tie ranks
        // above the existing entry. Example: scores 50, 40, 30, 0 and score 35 stop at i = 2,
        // shift 30 to index 3 while the last entry falls off, and return 2. A score below every
        // entry returns -1 and leaves the table unchanged.
        int i = 0;
        for (; i < scores.length; i++)
        {
            //逐个寻找适合score插入的位置
            if (score >= scores[i])
            {
                //将i以后的元素依次后移，腾出一个空位
                for (int id = scores.length - 1; id > i; id--)
                {
                    scores[id] = scores[id - 1];
                    nicknames[id] = nicknames[id - 1];
                }
                //复制该位置原有的昵称，作为输入昵称的默认值
                nicknames[i] = new String(nicknames[i]);
                return (byte) i;
            }
        }
        //插入失败，没有进入排名
        return -1;
    }

    // 画控制界面
    void drawControls(Graphics g)
    {

        int width = getWidth();
        int height = getHeight();
        // Icons are anchored by their bottom-left corner 12 pixels from the right edge and one
        // pixel above the bottom, the right soft-key area; paint puts the menu icon at the left.
        int xMiddle = width - 12;
        int yMiddle = height - 1;
        if (menu.isOpen())
        {
            // 画继续按钮
            g.drawImage(resumeIcon, xMiddle, yMiddle, Graphics.BOTTOM | Graphics.LEFT);
        }
        else
        {
            int state = gameLoop.getState();
            switch (state)
            {
                case GameLoop.STATE_STOPPED:
                    // 画出开始按钮
                    g.drawImage(playIcon, xMiddle, yMiddle, Graphics.BOTTOM | Graphics.LEFT);
                    break;
                case GameLoop.STATE_RUNNING:
                    // 画出暂停按钮
                    g.drawImage(pauseIcon, xMiddle, yMiddle, Graphics.BOTTOM | Graphics.LEFT);
                    break;
                case GameLoop.STATE_PAUSED:
                    //暂停信息
                    String msg = "暂停中";
                    // Paused is the only state that also draws a message over the board.
                    board.drawMessage(msg, g);
                    // 画出继续按钮
                    g.drawImage(playIcon, xMiddle, yMiddle, Graphics.BOTTOM | Graphics.LEFT);
                    break;
            }
        }
    }

    protected void paint(Graphics g)
    {
        // Order matters: board first, then the menu over it, then the soft-key icons on top. An
        // exception during a frame is dropped, leaving that frame partly drawn.
        try
        {
            board.paint(g);
            menu.draw(g);
            drawControls(g);
            if (!menu.isOpen())
            {
                // The menu icon marks the left soft key only while the menu is closed.
                g.drawImage(menuIcon, 3, getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        catch (Exception e)
        {
        }
    }

    /**
     * Returns true when the key was used here, so keyPressed does not pass it to the board.
     * MenuList.handleKey gives a 1-based item number on selection, -1 when it consumed the key
     * without a selection, and 0 otherwise; -1 also returns true.
     */
    private boolean handleMenuKey(int keyCode)
    {
        // 0: 菜单未处理该按键
        int action = menu.handleKey(keyCode);
        if (action != 0)
        {
            switch (action)
            {
                // Case numbers follow the order of menuItems: 1 new game, 2 settings, 3 help, 4
                // ranking, 5 recommend, 6 exit.
                case 1:
                    //新游戏
                    if (gameLoop.isCommandAllowed(GameLoop.STATE_STOPPED))
                    {
                        // A running or paused round is stopped first, then the code spins until
                        // 200 ms pass; startGame needs the stopped state and would otherwise
                        // refuse.
                        stopGame();
                        //等待200毫秒，终止游戏线程
                        long start = System.currentTimeMillis();
                        long finish = start + 200;
                        while (finish > System.currentTimeMillis())
                        {
                        }
                    }
                    // Also reached when no round was active, since a stopped loop allows
                    // CMD_START.
                    startGame();
                    break;
                case 2:
                     //游戏设置
                    showSettings();
                    break;
                case 3:
                     //游戏帮助
                    showHelp();
                    break;

                case 4:
                     //显示游戏排名
                    showRanking();
                    // Cleared after the ranking is set up, so later rankings opened from the menu
                    // highlight no entry.
                    scoreSlot = -1;
                    break;
                case 5:
                     //推荐给朋友
                    RecommendForm recommendForm = new RecommendForm(this);
                    CatMID.getDisplay().setCurrent(recommendForm);

                    break;
                case 6:
                     //退出游戏
                    saveData();
                    CatMID.exit();
                    break;
            }
            return true;
        }
        // Reaching here means the menu did not use the key; it takes -7, the right soft key, only
        // while open, so here -7 starts, pauses or resumes the round.
        switch (keyCode)
        {
            // 右软键
            case -7:
                int state = gameLoop.getState();
                switch (state)
                {
                    case GameLoop.STATE_STOPPED:
                        startGame();
                        return true;
                    case GameLoop.STATE_RUNNING:
                        pauseGame();
                        return true;
                    case GameLoop.STATE_PAUSED:
                        resumeGame();
                        return true;
                }
        }
        // All other keys, and -7 in any other state, fall through to false.
        return false;
    }

    protected void keyPressed(int keyCode)
    {
        //处理菜单键盘响应事件
        if (handleMenuKey(keyCode))
        {
            // A key handled by the menu or soft key repaints at once, since the loop thread may be
            // paused or stopped and would not redraw.
            repaint();
            serviceRepaints();
            return;
        }

        //只有当游戏状态为运行时，用户才可以按动方向键
        if ((gameLoop.getState() != GameLoop.STATE_RUNNING) || menu.isOpen())
        {
            return;
        }

        // Moves are matched by key name, not code: the uppercased name is compared with
        // arrowLabels, which the key settings and loadData can replace, in the order left, right,
        // rotate, drop that controlHints also uses.
        String keyName = getKeyName(keyCode).toUpperCase();
        int index = 0;
        if (keyName.equals(arrowLabels[index++]))
        {
            board.moveLeft();
        }
        else if (keyName.equals(arrowLabels[index++]))
        {
            board.moveRight();
        }
        else if (keyName.equals(arrowLabels[index++]))
        {
            board.rotate();
        }
        else if (keyName.equals(arrowLabels[index++]))
        {
            board.drop();
        }
    }

    /**
     * Reads the first record with data; its layout, written by saveData, is four UTF key labels,
     * ten UTF nickname and int score pairs, the sound and upload booleans, then the phone UTF. An
     * exception is swallowed, so fields read before it keep their new values and the rest keep
     * their previous ones.
     */
    void loadData()
    {
        byte[] data = null;
        try
        {
            RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
            // Record IDs start at 1, and getNextRecordID bounds the scan.
            int index = 1;
            ByteArrayInputStream bais;
            DataInputStream is;
            // read the first non empty record
            for (int id = index; id < rs.getNextRecordID(); id++)
            {
                if (rs.getRecordSize(id) > 0)
                {
                    data = rs.getRecord(id);
                    // data format is: key labels, nickname/score pairs, two booleans, string
                    if (data != null)
                    {
                        // Prepare to read from the file buffer
                        bais = new ByteArrayInputStream(data, 0, data.length);
                        is = new DataInputStream(bais);
                        for (int i = 0; i < arrowLabels.length; i++)
                        {
                            arrowLabels[i] = is.readUTF();
                        }
                        for (int i = 0; i < 10; i++)
                        {
                            nicknames[i] = is.readUTF();
                            scores[i] = is.readInt();
                        }
                        KeyConfigCanvas.soundOn = is.readBoolean();
                        KeyConfigCanvas.uploadScores = is.readBoolean();
                        KeyConfigCanvas.phoneNumber = is.readUTF();
                        bais.close();
                        is.close();
                        // Only the first non-empty record is read.
                        break;
                    }
                }
            }
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Writes the same layout loadData reads, in the same order; the two must change together.
     */
    void saveData()
    {
        byte[] data = null;
        // 准备写文件buffer
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(baos);
        RecordStore rs = null;
        try
        {
            for (int i = 0; i < arrowLabels.length; i++)
            {
                os.writeUTF(arrowLabels[i]);
            }
            for (int i = 0; i < 10; i++)
            {
                os.writeUTF(nicknames[i]);
                os.writeInt(scores[i]);
            }
            //写入音效设置
            os.writeBoolean(KeyConfigCanvas.soundOn);

            //写入上传设置
            os.writeBoolean(KeyConfigCanvas.uploadScores);

            //写入手机号码
            os.writeUTF(KeyConfigCanvas.phoneNumber);
            baos.close();
            os.close();
            // 准备游戏记录数组
            data = baos.toByteArray();
            // 打开记录
            rs = RecordStore.openRecordStore(recordStoreName, true);
            int index = 1;
            boolean found = false;
            // write to all non empty records
            for (int id = index; id < rs.getNextRecordID(); id++)
            {
                if (rs.getRecordSize(id) > 0)
                {
                    found = true;
                    // Every non-empty record gets the same bytes, so whichever one loadData finds
                    // first holds the current data.
                    rs.setRecord(id, data, 0, data.length);
                }
            }
            // 还没存在游戏记录就创建
            if (!found)
            {
                // On a store with no data yet, a single record is added.
                rs.addRecord(data, 0, data.length);
            }
        }
        catch (Exception e)
        {
            // A failure is printed and not rethrown, so callers get no signal that the save
            // failed.
            e.printStackTrace();
        }
        // 写入失败时也关闭记录
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.closeRecordStore();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    protected void hideNotify()
    {
        // Pauses a running round when another screen replaces this canvas.
        pauseGame();
        if (menu.isOpen())
        {
            // toggle returns the selection number, which is ignored here, so closing the menu runs
            // no menu action.
            menu.toggle();
        }
    }

    protected void pointerPressed(int x, int y)
    {
        // Touch input goes straight to the board, without the menu or loop-state checks that keys
        // pass through.
        board.handlePointer(x, y);
    }
}
