package lordetra.bundle;

import java.awt.Component;

/**
 * A component that PopupModalWrap hosts in a modal dialog and that ends the dialog with a result
 */
public interface PopupComponent {

	public enum Result {

		OK,
		CANCEL
	}

	/**
	 * Receives the result when the hosted component finishes
	 */
	public interface ResultListner {

		public void setResult(Result r);
	}

	public void setPopupResultListner(ResultListner listner);

	public Component getComponent();

	/**
	 * Called when the dialog is closed from its title bar.
	 *
	 * @return true if the dialog may close
	 */
	public boolean close();
}
