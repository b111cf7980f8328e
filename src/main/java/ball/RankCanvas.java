/*
 * Shows a score table on a full-screen canvas, either from arrays handed to setup (local mode) or
 * from HTTP response headers (global mode). In global mode, setup creates a GameLoop. The first
 * paint moves phase from start to loading and starts that loop. When finishLoading is called, it
 * stops the loop, runs the blocking fetchRankings, sets phase to ready and repaints. Up and down
 * keys move scrollOffset within 0..maxScroll. Any other key returns to the previous screen, but in
 * global mode only once phase is ready.
 */
package ball;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class RankCanvas
  extends FullCanvas
{
  /**
   * Screen that keyPressed restores on any key other than the four scroll codes.
   */
  private Displayable previous;
  private boolean globalMode;
  private String[] names;
  private int[] scores;
  /**
   * Count of valid leading rows in names and scores, at most the ten array slots.
   */
  private int entryCount;
  /**
   * Row of the current player in the copied arrays; a negative value means no player, which
   * changes the query ID sent to the server.
   */
  private int playerIndex;
  /**
   * Scroll position in rows, kept between 0 and maxScroll by scrollUp and scrollDown.
   */
  private int scrollOffset;
  private int maxScroll;
  private int bestRank;
  private int bestScore;
  private int myScore;
  private int myDayRank;
  /**
   * True only after a response with status 200 was parsed without an exception.
   */
  private boolean loaded;
  /**
   * Non-null only from a global-mode setup until finishLoading, which returns at once when it is
   * null, so a second call does nothing.
   */
  private GameLoop loader;
  private Font font;
  
  public RankCanvas(Displayable previous)
  {
    this.entryCount = 0;
    this.playerIndex = 0;
    this.scrollOffset = 0;
    this.phase = phaseStart;
    
    this.maxScroll = 5;
    this.bestScore = 0;
    this.bestRank = 0;
    this.myScore = 0;
    this.myDayRank = 0;
    this.loaded = false;
    this.loader = null;
    // Every table has a fixed capacity of ten rows, starting with blank names and zero scores.
    this.dailyNames = new String[] { "", "", "", "", "", "", "", "", "", "" };this.dailyScores = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };this.dailyCount = 0;this.mobileId = "";this.globalMode = false;this.names = new String[] { "", "", "", "", "", "", "", "", "", "" };this.scores = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };this.previous = null;
    this.previous = previous;
    if (this.maxScroll < 0) {
      this.maxScroll = 0;
    }
    this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // Overwrites the initial 5 with twelve lines minus the lines that fit on screen.
    this.maxScroll = (12 - getHeight() / (this.font.getHeight() + 1));
  }
  
  /**
   * Copies leading entries until the first zero score or empty name, so names {"A","B",""} with
   * scores {50,30,0} gives entryCount 2. The scores array must be at least as long as the copied
   * part of names. It always returns true.
   */
  public boolean setup(String[] names, int[] scores, int playerIndex, boolean global, String mobileId)
  {
    this.entryCount = 0;this.mobileId = mobileId;
    for (int i = 0; 
        (i < names.length) && (scores[i] > 0) && (names[i].length() > 0); i++)
    {
      this.names[i] = names[i];
      this.scores[i] = scores[i];
      this.entryCount += 1;
    }
    this.playerIndex = playerIndex;
    this.globalMode = global;
    // The rows scrolled past the screen: the title, the header and the ten rows make twelve lines;
    // e.g. a 128-pixel screen with a 15-pixel font fits 8 lines, so 12 - 8 = 4.
    this.maxScroll = (12 - getHeight() / (this.font.getHeight() + 1));
    if (this.maxScroll < 0) {
      this.maxScroll = 0;
    }
    // myScore comes from the copied arrays, so a player row past the first empty entry reads a
    // blank slot.
    if (playerIndex >= 0) {
      this.myScore = this.scores[playerIndex];
    }
    // The loop is only created here; it is started by the first drawGlobal.
    if (this.globalMode) {
      this.loader = new GameLoop(this, 1000);
    }
    return true;
  }
  
  /**
   * Sends the player name and score as query parameters, then reads the global and daily tables
   * from response headers, not from the body. It blocks until the server answers.
   */
  void fetchRankings()
  {
    String url = "http://" + KeyConfigCanvas.serverAddress + "/kjava/kjava.asp?GD=" + KeyConfigCanvas.serverCode;
    if ((this.playerIndex >= 0) && (this.names[this.playerIndex].length() > 0)) {
      url = url + "&ID=" + this.names[this.playerIndex] + "&SC=" + this.scores[this.playerIndex];
    } else
      url = url + "&ID=MAGMA&SC=0";
    HttpConnection conn = null;
    try
    {
      conn = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
      if (this.mobileId.length() > 0) {
        conn.setRequestProperty("MKMOBILE", this.mobileId);
      }
      // A non-200 status leaves the old table data in place but shows the failure text and
      // disables scrolling.
      if (conn.getResponseCode() != HttpConnection.HTTP_OK)
      {
        this.loaded = false;
        this.maxScroll = 0;
      }
      else
      {
        this.loaded = true;
        this.bestRank = conn.getHeaderFieldInt("MK-NO", 0);
        this.bestScore = conn.getHeaderFieldInt("MK-SCORE", 0);
        this.entryCount = conn.getHeaderFieldInt("MK-TN", 0);
        // The server count is clamped to the ten array slots.
        if (this.entryCount > 10) {
          this.entryCount = 10;
        }
        for (int i = 0; i < this.entryCount; i++) {
          // Row 1 is read from headers MK-T1ID and MK-T1; a missing name header yields null, which
          // makes drawGlobal stop at that row.
          this.names[i] = conn.getHeaderField("MK-T" + (i + 1) + "ID");
          this.scores[i] = conn.getHeaderFieldInt("MK-T" + (i + 1), 0);
        }
        //每日排行榜数据
        this.myDayRank = conn.getHeaderFieldInt("MK-NO5", 0);
        this.dailyCount = conn.getHeaderFieldInt("MK-T5N", 0);
        if (this.dailyCount > 10) {
          this.dailyCount = 10;
        }
        for (int i = 0; i < this.dailyCount; i++) {
          // Daily row 1 uses MK-T51ID and MK-T51.
          this.dailyNames[i] = conn.getHeaderField("MK-T5" + (i + 1) + "ID");
          this.dailyScores[i] = conn.getHeaderFieldInt("MK-T5" + (i + 1), 0);
        }
        // Each non-empty section adds two lines, its label plus padding. E.g. 10 global and 5
        // daily rows with 8 visible lines give 15 - 8 = 7, then 7 + 2 + 2 = 11.
        this.maxScroll = (this.entryCount + this.dailyCount - getHeight() / (this.font.getHeight() + 1));
        if (this.entryCount > 0) {
          this.maxScroll += 2;
        }
        if (this.dailyCount > 0) {
          this.maxScroll += 2;
        }
        if (this.myDayRank > 0) {
          this.maxScroll += 2;
        }
        if (this.bestRank > 0) {
          this.maxScroll += 2;
        }
 
        if (this.maxScroll < 0) {
          this.maxScroll = 0;
        }
      }
    }
    catch (Exception e)
    {
      this.loaded = false;
      this.maxScroll = 0;
    }
    // The connection is closed whatever the status, and after a failure too.
    finally
    {
      try
      {
        if (conn != null) {
          conn.close();
        }
      }
      catch (Exception e) {}
    }
  }
  
  /**
   * Draws the title, a header bar and rows from scrollOffset down. col1 is two fifths of the
   * width, and col2 sits ten pixels past the middle of the remainder. E.g. w = 128 gives col1 = 51
   * and col2 = 51 + 38 + 10 = 99.
   */
  private void drawLocal(Graphics g)
  {
    int w = getWidth();
    int h = getHeight();
    int col1 = w * 2 / 5;
    int col2 = col1 + (w - col1) / 2 + 10;
    
    int y = 1 + this.font.getHeight();
    int[] bg = { 15724543, 16777199 };
    g.setColor(16777215);
    g.fillRect(0, 0, w, h);
    
    g.setColor(0);
    g.setFont(this.font);
    g.drawString("本地排行榜", 2, 1, Graphics.LEFT | Graphics.TOP);
    
    g.setColor(10938111);
    g.fillRect(0, y, w, 1 + this.font.getHeight());
    g.setColor(0);
    g.drawString("姓名", 4, y, Graphics.TOP | Graphics.LEFT);
    g.drawString("积分", col1, y + 1, Graphics.TOP | Graphics.LEFT);
    g.drawString("排名", col2, y + 1, Graphics.TOP | Graphics.LEFT);
    y += 1 + this.font.getHeight();
    

    for (int i = this.scrollOffset; i < this.entryCount; i++)
    {
      // Row backgrounds alternate by index parity.
      int c2 = bg[(i % 2)];
      int c1 = 0;
      
      g.setColor(c2);
      g.fillRect(0, y, w, 1 + this.font.getHeight());
      g.setColor(c1);
      g.drawString(this.names[i], 4, y + 1, Graphics.TOP | Graphics.LEFT);
      
 
      g.setColor(c2);
      // The second fill covers any part of a long name that runs into the score column.
      g.fillRect(col1 - 2, y, w - col1 + 2, 1 + this.font.getHeight());
      g.setColor(c1);
      g.drawString(String.valueOf(this.scores[i]), col1, y + 1, Graphics.TOP | Graphics.LEFT);
      
      // The rank shown is the array index plus one.
      g.drawString(String.valueOf(i + 1), col2, y + 1, Graphics.TOP | Graphics.LEFT);
      
      y += 1 + this.font.getHeight();
      if (y >= h) {
        break;
      }
    }
  }
  
  /**
   * Acts as a three-phase state machine: start kicks off loading, loading shows a wait message,
   * and ready draws either an error or the scrolled tables.
   */
  private void drawGlobal(Graphics g) {
    int w = getWidth();
    int h = getHeight();
    g.setFont(this.font);
    
    switch (this.phase)
    {
    case phaseStart: 
      // Loading is set before start, so later paints skip this branch; repaint then shows the wait
      // text.
      this.phase = phaseLoading;
      this.loader.start();
      repaint();
      break;
    case phaseLoading: 
      g.setColor(16777215);
      g.fillRect(0, 0, w, h);
      g.setColor(0);
      g.drawString("正在接入网络", 4, 2, Graphics.LEFT | Graphics.TOP);
      g.drawString("请等待...", 4, 18, Graphics.LEFT | Graphics.TOP);
      break;
    
    default: 
      g.setColor(16777215);
      g.fillRect(0, 0, w, h);
      if (!this.loaded)
      {
        g.setColor(16711680);
        g.drawString("连接网络失败!", 4, 4, Graphics.TOP | Graphics.LEFT);
      } else {
        int col1 = w * 2 / 5;
        int col2 = col1 + (w - col1) / 2 + 10;
        int y = 1 + this.font.getHeight();
        // Scrolling shifts the whole page up. E.g. scrollOffset 3 with a 15-pixel font starts y at
        // -48, so three lines are drawn above the screen.
        y = -this.scrollOffset * y;
        g.setColor(0);
        
      //全国排行榜标题
      g.drawString("全国排行榜", 2, y + 1, Graphics.LEFT | Graphics.TOP);
      y += 1 + this.font.getHeight();
      

        int[] bg = { 15724543, 16777199, 2043727 };
        g.setColor(10938111);
        g.fillRect(0, y, w, 1 + this.font.getHeight());
        g.setColor(0);
        g.drawString("姓名", 4, y, Graphics.TOP | Graphics.LEFT);
        g.drawString("积分", col1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString("排名", col2, y + 1, Graphics.TOP | Graphics.LEFT);
        y += 1 + this.font.getHeight();
      
        if (this.entryCount > 0) {
          g.drawString("总排行前" + this.entryCount + "名", 4, y + 1, Graphics.TOP | Graphics.LEFT);
          y += 1 + this.font.getHeight();
        }
        //总排行榜数据加载
        for (int i = 0; i < this.entryCount; i++)
        {
          int c1 = 0;
        	int c2 = bg[(i % 2)];
          if (this.names[i] == null) {
            break;
          }
          //以*开头的名字高亮显示
          if ((this.names[i].length() > 0) && (this.names[i].charAt(0) == '*'))
          {
            // The third colour, with white text, marks highlighted rows.
            c2 = bg[2];
            c1 = 16777215;
          }
          
          g.setColor(c2);
          g.fillRect(0, y, w, 1 + this.font.getHeight());
          g.setColor(c1);
          g.drawString(this.names[i], 4, y + 1, Graphics.TOP | Graphics.LEFT);
          
       
          g.setColor(c2);
          g.fillRect(col1 - 2, y, w - col1 + 2, 1 + this.font.getHeight());
          g.setColor(c1);
          g.drawString(String.valueOf(this.scores[i]), col1, y + 1, Graphics.TOP | Graphics.LEFT);
          
          g.drawString(String.valueOf(i + 1), col2, y + 1, Graphics.TOP | Graphics.LEFT);
          
          y += 1 + this.font.getHeight();
          if (y >= h) {
            // Returning here skips the daily table and the footer once the global rows reach the
            // bottom.
            return;
          }
        }

      //每日排行榜标题
        if (this.dailyCount > 0) {
          g.setColor(0);
          g.drawString("当日排行前" + this.dailyCount + "名", 4, y + 1, Graphics.TOP | Graphics.LEFT);
          y += 1 + this.font.getHeight();
        }
        //每日排行榜数据加载
        for (int i = 0; i < this.dailyCount; i++)
        {
          int c1 = 0;
       	  int c2 = bg[(i % 2)];
       	  if (this.dailyNames[i] == null) {
            break;
          }
          //以*开头的名字高亮显示
          if ((this.dailyNames[i].length() > 0) && (this.dailyNames[i].charAt(0) == '*'))
          {
            c2 = bg[2];
            c1 = 16777215;
          }
          
          g.setColor(c2);
          g.fillRect(0, y, w, 1 + this.font.getHeight());
          g.setColor(c1);
          g.drawString(this.dailyNames[i], 4, y + 1, Graphics.TOP | Graphics.LEFT);
          
     
          g.setColor(c2);
          g.fillRect(col1 - 2, y, w - col1 + 2, 1 + this.font.getHeight());
          g.setColor(c1);
          g.drawString(String.valueOf(this.dailyScores[i]), col1, y + 1, Graphics.TOP | Graphics.LEFT);
          
          g.drawString(String.valueOf(i + 1), col2, y + 1, Graphics.TOP | Graphics.LEFT);
          
          y += 1 + this.font.getHeight();
          if (y >= h) {
            break;
          }
        }

      
        // The separator line gets a pixel of space above and below.
        y++;
        g.setColor(0);
        g.drawLine(0, y, w, y);
        y++;
        
        //本次成绩与排名
        if ((this.myDayRank > 0) && (this.myScore > 0))
        {
          g.drawString("本次成绩:"
            .concat(String.valueOf(this.myScore)), 4, y + 1, Graphics.TOP | Graphics.LEFT);
          y += 1 + this.font.getHeight();
          g.drawString("本次排名:"
            .concat(String.valueOf(this.myDayRank)), 4, y + 1, Graphics.TOP | Graphics.LEFT);
          y += 1 + this.font.getHeight();
        }
        
        if ((this.bestRank > 0) && (this.bestScore > 0))
        {
          g.drawString("最好成绩:"
            .concat(String.valueOf(this.bestScore)), 4, y + 1, Graphics.TOP | Graphics.LEFT);
          y += 1 + this.font.getHeight();
          g.drawString("最好排名:"
            .concat(String.valueOf(this.bestRank)), 4, y + 1, Graphics.TOP | Graphics.LEFT);
          y += 1 + this.font.getHeight();
        }
      }
      break;
    }
  }
  
  /**
   * globalMode decides which layout to draw.
   */
  protected void paint(Graphics g)
  {
    if (this.globalMode) {
      drawGlobal(g);
    } else {
      drawLocal(g);
    }
  }
  
  void scrollUp() {
    if (this.scrollOffset > 0) {
      this.scrollOffset -= 1;
      repaint();
    }
  }
  
  void scrollDown() {
    if (this.scrollOffset < this.maxScroll) {
      this.scrollOffset += 1;
      repaint();
    }
  }
  
  /**
   * The loop is stopped before the blocking fetch. phase becomes ready only after the data is
   * parsed, so keyPressed cannot leave mid-fetch. serviceRepaints forces the pending paint to
   * finish before returning.
   */
  void finishLoading()
  {
    if (this.loader == null) {
      return;
    }
    this.loader.stop();
    
    fetchRankings();
    
    this.loader = null;
    this.phase = this.phaseReady;
    repaint();
    serviceRepaints();
  }
  

  protected void keyPressed(int key)
  {
    switch (key)
    {
    // Codes -1 and -3 scroll up, and -2 and -4 scroll down; every other key falls to the exit
    // branch.
    case -1: 
    case -3: 
      scrollUp();
      break;
    case -2: 
    case -4: 
      scrollDown();
      break;
    

    default: 
      if ((this.phase == this.phaseReady) || (!this.globalMode)) {
        CatMID.getDisplay().setCurrent(this.previous);
      }
      break;
    }
  }
  
  /**
   * These are final ints with constant initializers, so they count as constants and can serve as
   * case labels in drawGlobal.
   */
  private final int phaseStart = 0; private final int phaseLoading = 1; private final int phaseReady = 2; private int phase;
  /**
   * Daily table, filled only by fetchRankings and drawn after the global one.
   */
  private String[] dailyNames;
  /**
   * Sent as the MKMOBILE request header when it is non-empty.
   */
  private String mobileId;
  private int[] dailyScores;
  /**
   * Number of valid daily rows, clamped to ten.
   */
  private int dailyCount;
}
