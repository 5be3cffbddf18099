package lordetra.bundle;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JDialog;

/**
 * Executes window and wraps its lifecycle
 */
public class PopupModalWrap implements PopupComponent.ResultListner {

	PopupComponent.Result modalResult;
	JDialog dialog;
	private PopupComponent panel;

	protected void initDialog() {
		// Closing from the title bar does not hide the dialog by itself; it goes through
		// onDialogClose so the hosted panel can refuse.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowListener() {

			@Override
			public void windowOpened(WindowEvent arg0) {
			}

			@Override
			public void windowClosing(WindowEvent arg0) {
				onDialogClose(arg0);
			}

			@Override
			public void windowClosed(WindowEvent arg0) {
			}

			@Override
			public void windowIconified(WindowEvent arg0) {
			}

			@Override
			public void windowDeiconified(WindowEvent arg0) {
			}

			@Override
			public void windowActivated(WindowEvent arg0) {
			}

			@Override
			public void windowDeactivated(WindowEvent arg0) {
			}
		});
		dialog.setLayout(new FlowLayout());
		// Starts with no result, so showPopup returns null unless setResult is called before the
		// dialog hides.
		modalResult = null;
	}

	/**
	 * This handler called when someone tries to close window using default methods,
	 * like taskbar close button.
	 *
	 * @param event
	 */
	protected void onDialogClose(WindowEvent event) {
		// The panel is the one given to the last showPopup call. If close() returns false the
		// dialog stays open and the stored result is left unchanged.
		if (panel.close())
			dialog.setVisible(false);
	}

	/**
	 * Makes popup resizable
	 *
	 * @param isResisable
	 */
	public void setResisable(boolean isResisable) {
		dialog.setResizable(isResisable);
	}

	public PopupModalWrap() {
		// The dialog is modal and has no owner frame.
		dialog = new JDialog((Frame) null, true);
		initDialog();
	}

	public PopupModalWrap(Frame f, Point p) {
		dialog = new JDialog(f, true);
		if (null != p)
			dialog.setLocation(p);
		initDialog();
	}

	public PopupModalWrap(Dialog d, Point p) {
		dialog = new JDialog(d, true);
		if (null != p)
			dialog.setLocation(p);
		initDialog();
	}

	/**
	 * Internal method which is called when popup is closed by internal or
	 * external actions.
	 *
	 * @param r Result of operation
	 */
	public void setResult(PopupComponent.Result r) {
		modalResult = r;
		// Hiding the modal dialog lets the blocked setVisible(true) in showPopup return.
		dialog.setVisible(false);
	}

	/**
	 * Execute a hosted component as popup and wait for its response.
	 *
	 * @param panel
	 * @param header
	 * @return result set by the popup, or null if none was set
	 */
	public PopupComponent.Result showPopup(PopupComponent panel, String header) {
		// Registered before showing, because once the modal dialog is visible this thread is
		// blocked until the panel calls setResult or the close is accepted.
		panel.setPopupResultListner(this);
		this.panel = panel;
		modalResult = null;
		dialog.setContentPane((Container) panel.getComponent());
		dialog.setTitle(header);
		dialog.pack();
		dialog.setVisible(true);// blocks the thread till close
		// Only the hosted panel is taken out; the dialog's root pane stays for the next call.
		dialog.getLayeredPane().remove(dialog.getContentPane());
		// This runs only after the dialog has been hidden, so it returns the last setResult value
		// or null.
		return modalResult;
	}

}
