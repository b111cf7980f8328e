/*
 * Shows a block of help text in a form titled 帮助 with one command; any command returns the display
 * to the screen passed to the constructor.
 */
package ball;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

// 显示游戏帮助信息的画面
public class HelpForm extends Form implements CommandListener
{
    //关闭帮助后返回的画面
    private Displayable returnScreen;

    private StringItem textItem;

    //构造函数，设置游戏提示信息
    //msg: 游戏提示信息内容
    //label: 显示在 text 前面的标题
    public HelpForm(Displayable current, String label, String msg)
    {
        super("帮助");
        returnScreen = current;
        // A failure while building the content is printed and leaves the form with only its title.
        try
        {
            buildContent(label, msg);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void buildContent(String label, String msg) throws Exception
    {
        // The label is shown before the text; GameCanvas passes an empty one.
        textItem = new StringItem(label, msg);
        setCommandListener(this);

        // 设置Form的Command(命令)
        addCommand(new Command("了解", Command.CANCEL, 1));

        // 将textItem对象添加至表单
        append(textItem);
    }

    // 让Form对象响应Command事件
    public void commandAction(Command c, Displayable d)
    {
        //关闭帮助信息内容框
        CatMID.getDisplay().setCurrent(returnScreen);
    }
}
