/*
 * Popup panel with a spinner for the serial port number, which is read from and written to
 * AppProperties under the key "port". The constructor builds the widgets and then sets the spinner
 * to the stored value, or to "1" when none is stored. OK writes the spinner value back to the
 * settings and reports Result.OK to the listener given through setPopupResultListner; Cancel only
 * reports Result.CANCEL. Both button handlers call that listener directly, so it has to be set
 * before the panel is shown.
 */
package lordetra;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import lordetra.bundle.AppProperties;
import lordetra.bundle.PopupComponent;

/**
 * Lets the user pick the serial port number. OK stores it in the settings.
 */
public class ComPortOptionsPanel extends JPanel implements PopupComponent {

    public static final String PORT_PROPERTY = "port";
    public static final String DEFAULT_PORT = "1";

    protected ResultListner resultListner;

    public ComPortOptionsPanel() {
        initComponents();
        // This must follow initComponents, which creates the spinner. The stored string goes
        // through Integer.valueOf, so a non-numeric value in the settings file makes the
        // constructor throw NumberFormatException.
        portSpinner.setValue(Integer.valueOf(
                AppProperties.getProperty(PORT_PROPERTY, DEFAULT_PORT)));
    }

    public void setPopupResultListner(ResultListner listner) {
        resultListner = listner;
    }

    public Component getComponent() {
        return this;
    }

    /**
     * Closing from the title bar is never refused.
     */
    public boolean close() {
        return true;
    }

    private void initComponents() {

        portLabel = new JLabel();
        portSpinner = new JSpinner();
        okButton = new JButton();
        cancelButton = new JButton();

        portLabel.setText("COM port number:");
        portLabel.setName("portLabel"); // NOI18N
        add(portLabel);

        // The starting value is 1, the limits are 1 and 256, and the step is 1; the spinner arrows
        // stay within these limits.
        portSpinner.setModel(new SpinnerNumberModel(1, 1, 256, 1));
        portSpinner.setName("portSpinner"); // NOI18N
        add(portSpinner);

        okButton.setText("OK");
        okButton.setName("okButton"); // NOI18N
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });
        add(okButton);

        cancelButton.setText("Cancel");
        cancelButton.setName("cancelButton"); // NOI18N
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        add(cancelButton);
    }

    private void okButtonActionPerformed(ActionEvent evt) {
        // The value is stored as the Integer's decimal string, for example "41", which
        // LordeTraApp.openPort later parses back with Integer.valueOf. AppProperties writes the
        // settings file during this call.
        AppProperties.setProperty(PORT_PROPERTY, portSpinner.getValue().toString());
        resultListner.setResult(Result.OK);
    }

    private void cancelButtonActionPerformed(ActionEvent evt) {
        resultListner.setResult(Result.CANCEL);
    }

    private JButton cancelButton;
    private JButton okButton;
    private JLabel portLabel;
    private JSpinner portSpinner;
}
