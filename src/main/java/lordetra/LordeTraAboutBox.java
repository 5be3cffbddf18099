/*
 * Modal, fixed-size about dialog that stacks one label per line in a single-column grid. It shows
 * the application title, version, vendor and description from the application's resource map. The
 * label prefixes (versionLabel.text, vendorLabel.text) and the window title come from this class's
 * own resource map. The Close button is bound to the closeAboutBox action through the
 * application's action map, and it is also the root pane's default button, so Enter closes the
 * dialog as well.
 */
package lordetra;

import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;

import org.jdesktop.application.Action;
import org.jdesktop.application.ResourceMap;

/**
 * The about dialog: application name, version, vendor and description.
 */
public class LordeTraAboutBox extends JDialog {

    public LordeTraAboutBox(Frame parent) {
        super(parent);
        initComponents();
        // closeButton is created in initComponents, so this line has to come after it.
        getRootPane().setDefaultButton(closeButton);
    }

    @Action
    public void closeAboutBox() {
        // With DISPOSE_ON_CLOSE set, the title-bar close takes the same path as the button: the
        // dialog is released and the modal show call returns.
        dispose();
    }

    private void initComponents() {

        ResourceMap appResourceMap = LordeTraApp.getApplication().getContext().getResourceMap();
        ResourceMap resourceMap = LordeTraApp.getApplication().getContext().getResourceMap(LordeTraAboutBox.class);

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle(resourceMap.getString("title")); // NOI18N
        setModal(true);
        setName("aboutBox"); // NOI18N
        setResizable(false);
        // Zero rows lets the grid grow to as many rows as there are components, in one column with
        // 6 pixels between rows.
        getContentPane().setLayout(new GridLayout(0, 1, 0, 6));
        ((JComponent) getContentPane()).setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        getContentPane().add(new JLabel(appResourceMap.getString("Application.title")));
        getContentPane().add(new JLabel(resourceMap.getString("versionLabel.text")
                + " " + appResourceMap.getString("Application.version")));
        getContentPane().add(new JLabel(resourceMap.getString("vendorLabel.text")
                + " " + appResourceMap.getString("Application.vendor")));
        getContentPane().add(new JLabel(appResourceMap.getString("Application.description")));

        closeButton = new JButton();
        // The action is looked up by the string "closeAboutBox", which must match the @Action
        // method name above; if no action has that name, the button has no action.
        closeButton.setAction(LordeTraApp.getApplication().getContext().getActionMap(LordeTraAboutBox.class, this).get("closeAboutBox"));
        closeButton.setName("closeButton"); // NOI18N
        getContentPane().add(closeButton);

        // pack sizes the dialog to its labels, since the user cannot resize it.
        pack();
    }

    private JButton closeButton;
}
