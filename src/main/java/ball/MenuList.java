/*
 * Draws and drives a pop-up list for a canvas: the owner passes each key code to handleKey and
 * calls draw from its paint, and the list only reacts and appears while open. The left soft key
 * opens it and, pressed again or followed by the select key, closes it and reports the highlighted
 * item as a 1-based number. Up and down wrap around the items, and the right soft key closes it
 * without choosing. Size is computed once from the longest item and the small system font, and the
 * box is placed above the given point.
 */
package ball;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuList
{
    // 游戏菜单目录箭头锁定图片
    private Image cursorIcon;
    // 游戏菜单项中的字体
    private Font font;
    /**
     * Kept across openings, so the menu reopens on the last chosen item.
     */
    private int selectedIndex = 0;
    private int originX;
    private int originY;
    private int menuWidth = 100;
    private int menuHeight = 100;
    private boolean open = false;

    // 菜单项显示内容
    private String[] items = null;

    // 构造函数，设置菜单显示内容
    public MenuList(String[] text, int x, int y) throws Exception
    {
        items = text;
        cursorIcon = Image.createImage("/ms.png");
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int maxLength = 0;
        int strLength;
        for (int i = 0; i < text.length; i++)
        {
            strLength = text[i].length();
            if (maxLength < strLength)
            {
                maxLength = strLength;
            }
        }
        // Width treats each character as about as wide as the font is tall, plus 24 for the cursor
        // icon and margins. Example: GameCanvas's longest item has 5 characters; with a 12-pixel
        // font the width is 84 and the height (12 + 2) * 6 + 2 = 86.
        menuWidth = maxLength * font.getHeight() + 24;
        menuHeight = (font.getHeight() + 2) * text.length + 2;
        originX = x;
        // y is the bottom reference: the box ends 2 pixels above it and its shadow reaches it.
        originY = y - menuHeight - 2;
    }

    //处理菜单键盘事件
    //返回选中的菜单项序号(从1开始)；已处理但未选中返回-1；未处理返回0
    int handleKey(int keyCode)
    {
        switch (keyCode)
        {
            // 右软键：关闭菜单
            case -7:
                // While closed, -7 is returned as unhandled and left for the owner.
                if (isOpen())
                {
                    toggle();
                    return -1;
                }
                break;
            // 左软键：打开菜单或选中菜单项
            case -6:
                // Opening returns -1; closing returns the selection.
                return toggle();
            // 选择键
            case -5:
                if (isOpen())
                {
                    return toggle();
                }
                break;
            // 下方向键
            case -2:
                if (isOpen())
                {
                    moveDown();
                    return -1;
                }
                break;
            // 上方向键
            case -1:
                if (isOpen())
                {
                    moveUp();
                    return -1;
                }
                break;
        }
        return 0;
    }

    //显示菜单画面
    void draw(Graphics g)
    {
        if (!open)
        {
            return;
        }
        g.setColor(0x6F6F6F);
        //画阴影
        g.fillRect(originX + 2, originY + 2, menuWidth, menuHeight);
        g.setColor(0XFFFFEF);
        g.fillRect(originX, originY, menuWidth, menuHeight);
        g.setColor(0);
        g.drawRect(originX, originY, menuWidth, menuHeight);

        // 计算菜单第一行文字左上角坐标
        int xPos = originX + 14;
        int yPos = originY + 2;
        g.setFont(font);
        for (int i = 0; i < items.length; i++)
        {
            if (i == selectedIndex)
            {
                // draw marker
                g.setColor(0x6F6F6F);
                // The highlighted row gets its own 1-pixel shadow and a lighter bar, then the
                // cursor icon, before its text is drawn.
                g.fillRect(originX + 3, yPos + 1, menuWidth - 4, font.getHeight());
                g.setColor(0XAFEFFF);
                g.fillRect(originX + 2, yPos, menuWidth - 4, font.getHeight());
                g.drawImage(cursorIcon, originX + 4, yPos, Graphics.TOP | Graphics.LEFT);
                g.setColor(0);
            }
            g.drawString(items[i], xPos + 4, yPos + 1, Graphics.LEFT | Graphics.TOP);
            yPos += (font.getHeight() + 2);
        }
    }

    //打开或关闭菜单，关闭时返回选中的菜单项序号
    int toggle()
    {
        if (open)
        {
            open = false;
            // Adding 1 keeps 0 free to mean an unhandled key in handleKey.
            return selectedIndex + 1;
        }
        open = true;
        return -1;
    }

    boolean isOpen()
    {
        return open;
    }

    void moveUp()
    {
        if (selectedIndex > 0)
        {
            selectedIndex--;
        }
        else
        {
            selectedIndex = items.length - 1;
        }
    }

    void moveDown()
    {
        if (selectedIndex < items.length - 1)
        {
            selectedIndex++;
        }
        else
        {
            selectedIndex = 0;
        }
    }
}
