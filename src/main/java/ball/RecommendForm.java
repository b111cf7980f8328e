package ball;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class RecommendForm extends Form implements CommandListener {
    private TextField friendPhoneField;  // Phone number to recommend to
    private TextField myPhoneField;      // User's own phone number
    private Displayable returnScreen = null;         // Screen to return to
    private StringItem statusItem;       // Display status messages
    private Command recommendCommand;    // Command for recommending to friend

    public RecommendForm(Displayable returnScreen) {
        super("\u63a8\u8350\u7ed9\u670b\u53cb");
        this.returnScreen = returnScreen;
        // Build errors are only printed. A partly built form leaves fields null, and commandAction
        // would then throw.
        try {
            buildForm();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void buildForm() throws Exception {
        friendPhoneField = new TextField("\u63a8\u8350\u5230\u624b\u673a:", "", 12, TextField.PHONENUMBER); // Empty field for friend's phone
        myPhoneField = new TextField("\u4f60\u7684\u624b\u673a\u53f7\u7801:", KeyConfigCanvas.phoneNumber, 12, TextField.PHONENUMBER); // Pre-filled with saved phone number
        statusItem = new StringItem("", ""); // Empty status text
        setCommandListener(this);

        recommendCommand = new Command("\u63a8\u8350", Command.STOP, 1);
        addCommand(recommendCommand);
        addCommand(new Command("\u597d\u5566", Command.ITEM, 2));

        append(friendPhoneField);
        append(myPhoneField);
        append(statusItem);
    }

    public void commandAction(Command command, Displayable displayable) {
        // This runs for every command, so the number typed into the form is kept in
        // KeyConfigCanvas.phoneNumber even when the user just leaves the form.
        KeyConfigCanvas.phoneNumber = myPhoneField.getString(); // Update phoneNumber in KeyConfigCanvas with user's phone number from form
        if (command == recommendCommand) { // Check if "Recommend" command was pressed
            // Both numbers need at least 11 characters. The text fields cap them at 12, so only 11
            // or 12 characters get past these checks.
            if (friendPhoneField.getString().length() < 11) { // Friend's phone number needs at least 11 characters
                statusItem.setText("\u9700\u8981\u60a8\u670b\u53cb\u7684\u624b\u673a\u53f7");
            } else if (KeyConfigCanvas.phoneNumber.length() < 11) { // User's phone number needs at least 11 characters
                statusItem.setText("\u9700\u8981\u60a8\u7684\u624b\u673a\u53f7");
            } else {
                statusItem.setText("\u6b63\u5728\u53d1\u9001\u6570\u636e....");
                // Construct URL for sending recommendation to server
                final String friendPhone = friendPhoneField.getString(); // the number sent, named in the answer
                final String serverUrl = "http://" + KeyConfigCanvas.serverAddress + "/kjava/sms.asp?ID=MAGMA" + "&GD=" + KeyConfigCanvas.serverCode + "&MB=" + friendPhone;
                // The request runs on a thread of its own, so the form stays usable and shows the
                // result once the server answers or the open fails.
                new Thread() {
                    public void run() {
                        HttpConnection connection = null;
                        try {
                            connection = (HttpConnection) Connector.open(serverUrl, Connector.READ_WRITE, true);
                            // Always true at this point, because the check above already requires 11
                            // characters.
                            if (KeyConfigCanvas.phoneNumber.length() > 0) {
                                connection.setRequestProperty("MKMOBILE", KeyConfigCanvas.phoneNumber); // Set user's phone number in request header
                            }
                            // A status other than 200 and any exception both show the same network-failure
                            // text.
                            if (connection.getResponseCode() != HttpConnection.HTTP_OK) { // Check connection response 200=OK.
                                statusItem.setText("\u63a5\u5165\u7f51\u7edc\u5931\u8d25!");
                            } else if (connection.getHeaderFieldInt("MK-RST", 0) == 1) { // Server response header "MK-RST" is 1 on success
                                statusItem.setText("\u6210\u529f\u63a8\u8350\u5230".concat(friendPhone)); // Success message
                            } else {
                                statusItem.setText("\u63a8\u8350\u5931\u8d25!"); // Failure message
                            }
                        } catch (Exception e) {
                            statusItem.setText("\u63a5\u5165\u7f51\u7edc\u5931\u8d25!");
                        } finally {
                            try {
                                if (connection != null) connection.close(); // Close the HTTP connection, after a failure too
                            } catch (Exception e) {
                            }
                        }
                    }
                }.start();
            }
            // The recommend command keeps the form open so the status text stays visible. Any
            // other command goes back to returnScreen.
            return;
        }
        CatMID.getDisplay().setCurrent(returnScreen); // Return to the previous screen
    }
}
