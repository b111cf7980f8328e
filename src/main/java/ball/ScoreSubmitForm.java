/*
 * Collects a nickname, phone number and save destination after a ranked round, pre-filled by
 * GameCanvas with the score and stored defaults. Its single command validates the input only when
 * upload is chosen, then hands the values to GameCanvas.saveScore and switches to the ranking.
 * Invalid input instead shows a five-second error alert and comes back to this form.
 */
package ball;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class ScoreSubmitForm extends Form implements CommandListener
{

    GameCanvas game = null;
    private StringItem scoreItem;
    private TextField nicknameField;
    private TextField phoneField;
    private ChoiceGroup destinationChoice;

    public ScoreSubmitForm(GameCanvas game, String nickname, String phone, int score, boolean upload)
    {
        super("输入昵称");
        this.game = game;
        try
        {
            buildForm(nickname, phone, score, upload);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void buildForm(String nickname, String phone, int score, boolean upload) throws Exception
    {
        scoreItem = new StringItem("您的得分:", String.valueOf(score) + "分");
        // The nickname is limited to 8 characters and the phone to 12, with the phone-number input
        // constraint.
        nicknameField = new TextField("英文昵称:", nickname, 8, TextField.ANY);
        phoneField = new TextField("手机号:", phone, 12, TextField.PHONENUMBER);
        // Item 0 means upload and is selected first in the exclusive group; item 1 means local
        // only.
        destinationChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
        destinationChoice.append("上传到服务器", null);
        destinationChoice.append("保存到本地", null);
        if (!upload)
        {
            destinationChoice.setSelectedIndex(1, true);
        }
        setCommandListener(this);

        // 设置Form的Command(命令)
        addCommand(new Command("确定", Command.CANCEL, 1));

        // 将各项添加至表单
        append(scoreItem);
        append(nicknameField);
        append(phoneField);
        append(destinationChoice);
    }

    // 检查昵称是不是只有数字和字母
    private boolean isAlphanumeric(String s)
    {
        // Accepts only ASCII letters and digits; an empty string passes, and saveScore then stores
        // it as Player.
        int length = s.length(), i = 0;
        while (i < length)
        {
            char c = s.charAt(i);
            if (((c < 'A') || (c > 'Z')) && ((c < 'a') || (c > 'z')) && ((c < '0') || (c > '9')))
            {
                return false;
            }
            i++;
        }
        return true;
    }

    // 让Form对象响应Command事件
    public void commandAction(Command c, Displayable d)
    {
        String phone = phoneField.getString();
        //选择了上传到服务器
        if (destinationChoice.getSelectedIndex() == 0)
        {
            // Upload needs exactly 11 characters; the field allows 12, so a 12-character entry is
            // rejected here.
            if (phone.length() != 11)
            {
                Alert myAlert = new Alert("手机号码", "您必须输入本手机号码", null, AlertType.ERROR);
                myAlert.setTimeout(5000);
                CatMID.getDisplay().setCurrent(myAlert, this);
                return;
            }
            if (!isAlphanumeric(nicknameField.getString()))
            {
                Alert myAlert = new Alert("昵称", "抱歉，昵称中只能包含字母和数字!", null, AlertType.ERROR);
                myAlert.setTimeout(5000);
                CatMID.getDisplay().setCurrent(myAlert, this);
                // The nickname is cleared so it must be typed again.
                nicknameField.setString("");
                return;
            }

            //保存分数，并记录选择了上传到服务器
            game.saveScore(nicknameField.getString(), phone, true);
        }
        else
        {
            //仅保存分数到本地
            game.saveScore(nicknameField.getString(), phone, false);
        }
        // Runs after either save; showRanking replaces this form with a new ranking screen.
        game.showRanking();
    }
}
