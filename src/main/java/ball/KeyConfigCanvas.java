/*
 * Shows a full-screen list of key bindings, each row drawn as label[value], followed by one extra
 * row that toggles the shared sound flag. setItems supplies the two parallel arrays. paint draws a
 * title, the scrolled rows and a bottom bar, and keyPressed changes state and repaints. The edit
 * key switches between browsing, where up and down move a wrapping selection, and editing, where
 * the next key pressed is stored as the selected row's value. The back key returns to the
 * displayable given to the constructor.
 */
package ball;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class KeyConfigCanvas extends FullCanvas {

    public final static int ICON_SIZE = 128;

    public final static int ITEM_HEIGHT = 128;

    /**
     * These key codes are negative values compared directly against the raw code passed to
     * keyPressed.
     */
    public final static int UP = -1;

    public final static int DOWN = -2;

    public final static int LEFT = -3;

    public final static int RIGHT = -4;

    public final static int FIRE = -5;

    public final static int EDIT_KEY = -7;

    public final static int BACK_KEY = -6;

    public final static int DEFAULT_DELAY = 100;

    public static String serverCode = "002002";

    public static String serverAddress = "203.0.113.10";

    public static String phoneNumber = "";

    public static boolean uploadScores = true;

    private MIDlet midlet = null;

    private Displayable returnDisplayable = null;

    private Image iconImage;

    /**
     * selected runs from 0 to labels.length, the last value being the sound row; scrollTop is the
     * first row drawn.
     */
    private short selected = 0, scrollTop = 0;

    private String[] values = null, labels = null;

    private boolean editing = false;

    /**
     * Static, so a toggle made here is shared by every instance and by any other code that reads
     * it.
     */
    public static boolean soundOn = true;

    private Font font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);

    public KeyConfigCanvas(MIDlet midlet,Displayable returnDisplayable)
        throws Exception {
        this.midlet = midlet;
        this.returnDisplayable = returnDisplayable;
        try{
            loadImage();
        }catch(Exception ex){

        }
    }

    /**
     * Rejects arrays of different lengths and keeps references to the caller's arrays, so edits
     * made here write into them. paint and keyPressed read labels, so this must succeed before the
     * canvas is shown.
     */
    boolean setItems(String[] labels,String[] values){
        if(labels.length != values.length) return false;
        this.labels = labels;
        this.values = values;
        return true;
    }

    private void loadImage() throws Exception {
        iconImage = Image.createImage("/ms.png");
    }

    protected void paint(Graphics g){
        int w = getWidth(), h = getHeight(), lineHeight, y = 0;
        //设置字体
        g.setFont(font);
        lineHeight = font.getHeight() + 1;//每行高度
        //清空背景
        g.setColor(0x000000);
        g.fillRect(0,0,w,h);
        //底部栏
        g.setColor(0xAFAFAF);
        // The bottom bar takes one line, and its right label changes with the editing flag.
        g.fillRect(0,h - lineHeight,w,lineHeight);
        g.setColor(0x000000);
        g.drawString("好啦",2,h - lineHeight + 1,Graphics.TOP | Graphics.LEFT);
        if(editing){
            g.drawString("完成",w - 32,h - lineHeight + 1,Graphics.TOP | Graphics.LEFT);
        }else {
            g.drawString("修改",w - 32,h - lineHeight + 1,Graphics.TOP | Graphics.LEFT);
        }
        //绘标题
        y = 2;
        g.setColor(0xFFFFAF);
        g.drawString("键盘配置",iconImage.getWidth(),y,Graphics.TOP | Graphics.LEFT);
        y += lineHeight;
        g.drawLine(0,y,w,y);
        g.setColor(0xFFFFFF);
        y += 1;
        // Rows below the visible area are cut off above the bottom bar.
        g.setClip(0,0,w,h - lineHeight);
        // The loop runs to labels.length inclusive, so the sound row is drawn after the last
        // binding.
        for(int i=scrollTop;i <= labels.length;i++){
            if(i == selected){
                g.setColor(0x4F4F5F);
                g.fillRect(0,y,w,lineHeight);
                g.drawImage(iconImage,12,y + 1,Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFFFFFF);
            }
            if(i < labels.length){
                g.drawString(labels[i] + "[" + values[i] + "]",14 + iconImage.getWidth(),y + 1,Graphics.TOP | Graphics.LEFT);
            }else {
                g.drawString("音效[" + (KeyConfigCanvas.soundOn ? "开" : "关") + "]",14 + iconImage.getWidth(),y + 1,Graphics.TOP | Graphics.LEFT);
            }
            y += lineHeight;
        }
    }

    protected void keyPressed(int keyCode) {
        switch(keyCode){
            case EDIT_KEY:
            {
                // On the sound row the edit key only flips the sound flag and never enters
                // editing, so values is never indexed past its end.
                if(selected == labels.length){
                    soundOn = !soundOn;
                    repaint();
                    break;
                }
                editing = !editing;
                repaint();
                break;
            }
            case BACK_KEY:
            {
                Display.getDisplay(midlet).setCurrent(returnDisplayable);
                break;
            }
            default:
            {
                // Key names are stored upper-cased.
                String keyName = getKeyName(keyCode).toUpperCase();
                // While editing, every key other than the edit and back keys becomes the new
                // binding, arrow keys included, and the selection stays fixed.
                if(editing){
                    values[selected] = keyName;
                }else {
                    if(keyCode == UP){
                        selected--;
                        if(selected < 0){
                            // Wraps from the first row to the sound row, one past the last
                            // binding.
                            selected = (short)(values.length);
                        }
                    }else if(keyCode == DOWN){
                        selected++;
                        if(selected > values.length){
                            selected = 0;
                        }
                    }
                }
                //判断界面是否向上滚动
                if(scrollTop > selected){
                    scrollTop = selected;
                }else {
                    //判断是否向下滚动
                    int lineHeight = font.getHeight() + 1;
                    // Subtracts the title and bottom bar lines, then one more row; e.g. a height
                    // of 208 and a line height of 16 give (208 - 32) / 16 - 1 = 10, so selecting
                    // row 12 from scrollTop 0 sets scrollTop to 2.
                    int displayCount = (getHeight() - 2 * lineHeight)/ lineHeight - 1;
                    if(scrollTop + displayCount < selected){
                        scrollTop = (short)(selected - displayCount);
                    }
                }
                repaint();
            }
        }
    }

}
