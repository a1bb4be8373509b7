package com.valdetix.util.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.Beans;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A basic modal dialog which provides a contentPanel, OK and Cancel buttons
 * as well as optionally a Help button. The dialog builds on usage of the ReturnCode enum
 * which contains the possible return codes. If no return code is set via returnWithCode()
 * then CANCEL is assumed. A CANCEL or OK return will dispose of the dialog, HELP does not.
 * 
 * It may be useful to call centreWindow() to perform a visual centre screen adjustment
 * at a crude level when no owner is specified; otherwise the dialog is centred relative
 * to the owner.<br><br>
 * 
 * Checking the value of isOK is sufficient for most purposes although the actual return code
 * is accessible via getReturnCode()
 * 
 * All dialogs constructed with this class use DEFAULT_MODALITY_TYPE.
 * This can be overridden in subclasses if needed.<br><br>
 * 
 * Basic usage is ...
 * 	JPanel content = getContentPanel() ...
 * 	if (ok) { 
 * 		...<br>
 *      returnWithCode(ReturnCode.SUCCESS);  
 *      } else { returnWithCode(ReturnCode.CANCEL); } 
 *  }
 * 
 * Checking the return code of a pop-up form can then be done ....<br><br>
 * 
 * DialogBase dlg = new DialogBase(this);
 * <br> ... additional dialog construction
 * <br> dlg.pack();
 * <br> dlg.setVisible(true);
 * <br> if (dlg.getReturnCode() == DialogBase.ReturnCode.SUCCESS) ... or simply
 * <br> if (dlg.isOK()) ...
 */
public class DialogBase extends JDialog { 
	
	/**
	 * Only SUCCESS counts as OK in isOK(); every other way of closing ends as CANCEL.
	 */
	public enum ReturnCode { SUCCESS, CANCEL };
	/**
	 * Stays null until returnWithCode() or a window close sets it, so getReturnCode() can return
	 * null while the dialog is still open.
	 */
	private ReturnCode returnCode = null; 
    private boolean isOK;
    private String helpLocation = null;
	private String okText = "OK";

	/**
	 * 
	 * @param owner The window that owns the dialog
	 */
	public DialogBase(Window owner) {		
		// The dialog is modal, so setVisible(true) blocks until dispose(). The caller reads the
		// return code after that call returns.
		super(owner, DEFAULT_MODALITY_TYPE);
		initComponents();
		// Gives the bean a help value in a GUI builder. The Help button still stays hidden,
		// because it is hidden directly below rather than through setHelpLocation().
		if (Beans.isDesignTime()) {
			helpLocation = "help.html";
		}
		jButtonHelp.setVisible(false);
        // Enter presses OK unless enbaleOkButton(false, ...) moves the default to Cancel.
        getRootPane().setDefaultButton(jButtonOK);
 	}
	

    public String getHelpLocation() {
		return helpLocation;
	}


	public void setHelpLocation(String helpLocation) {
		this.helpLocation = helpLocation;
		// Passing null hides the Help button again.
		jButtonHelp.setVisible(helpLocation != null);
	}


	public String getOkText() {
		return okText;
	}


	public void setOkText(String okText) {
		this.okText = okText;
		// The label set from the resource bundle is replaced only when this setter is called.
		jButtonOK.setText(okText);
	}


	public JPanel getContentPanel() {
		return contentPanel;
	}

	/**
	 * OK has no handler of its own, so a listener added here must call
	 * returnWithCode(ReturnCode.SUCCESS) to close the dialog with a success result.
	 */
	public void addOkButtonActionListener(ActionListener l) {
		jButtonOK.addActionListener(l);
	}
	
	public void enbaleOkButton(boolean enable, String tooltipText) {
		jButtonOK.setEnabled(enable);
		jButtonOK.setToolTipText(tooltipText);
		// Enter is moved to Cancel so that it cannot be aimed at a disabled OK button, and back to
		// OK once it is enabled again.
		if (!enable) {
			getRootPane().setDefaultButton(jButtonCancel);
		} else {
			getRootPane().setDefaultButton(jButtonOK);
		}
	}
	
	/**
	 * returnWithCode will be CANCEL - indicate window to dispose
	 */
	private void jButtonCancelActionPerformed(ActionEvent e) {
		returnWithCode(ReturnCode.CANCEL);
	}

	private void jButtonHelpActionPerformed(ActionEvent e) {
		if (helpLocation != null) {
			HelpUtils.openHelp(helpLocation);
		}
	}
	
	public void returnWithCode(ReturnCode returnCode) {
		// Null is stored as CANCEL, so the code is never null after this call. dispose() ends the
		// blocking setVisible(true).
		this.returnCode = returnCode != null ? returnCode : ReturnCode.CANCEL;
		dispose();
	}

	public ReturnCode getReturnCode() {
		return returnCode;
	}

	
	public boolean isOK() {
		// False while the dialog is open and returnCode is still null.
		return returnCode == ReturnCode.SUCCESS;
	}



	
	
	/**
	 * Centre the given window on the screen
	 */
	public static void centreWindow(Window w) {
		//  Center the window
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Each dimension is clamped to the screen so the location never goes negative. For
		// example, an 800x600 window on a 1920x1080 screen is placed at (560, 240).
		Dimension frameSize = w.getSize();
		if (frameSize.height > screenSize.height) {
			frameSize.height = screenSize.height;
		}
		if (frameSize.width > screenSize.width) {
			frameSize.width = screenSize.width;
		}
		w.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
	}

	private void thisWindowClosing(WindowEvent e) {
		// A close from the title bar or Escape keeps any code already chosen, and otherwise
		// records CANCEL.
		if (returnCode == null) {
			returnCode = ReturnCode.CANCEL;
		}
	}
	

	    //------------------------------------------------------------------
	    // GUI components
		private JPanel dialogPane;
		private JPanel contentPanel;
		private JPanel buttonBar;
		private JButton jButtonOK;
		private JButton jButtonHelp;
		private JButton jButtonCancel;
	    //------------------------------------------------------------------
	private void initComponents() {
			//----- widgets -----
			ResourceBundle bundle = ResourceBundle.getBundle("locale.UiText");
			dialogPane = new JPanel();
			contentPanel = new JPanel();
			buttonBar = new JPanel();
			jButtonOK = new JButton();
			jButtonHelp = new JButton();
			jButtonCancel = new JButton();

			//---- Actions and behaviour ----
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					thisWindowClosing(e);
				}
			});

			//---- Layout ----
			Container contentPane = getContentPane();
			contentPane.setLayout(new BorderLayout());

			//======== dialogPane ========
			{
				dialogPane.setLayout(new BorderLayout());

				//======== contentPanel ========
				{
					// Hidemode 3 means invisible components take no space. This is what lets the
					// hidden Help button leave no gap.
					contentPanel.setLayout(new MigLayout(
						"insets dialog,hidemode 3",
						// columns
						"[fill][fill]",
						// rows
						"[][][]"));
				}
				dialogPane.add(contentPanel, BorderLayout.CENTER);

				//======== buttonBar ========
				{
					buttonBar.setLayout(new MigLayout(
						"insets dialog,hidemode 3,alignx right",
						// columns
						"[button,fill]",
						// rows
						null));

					//---- jButtonOK ----
					jButtonOK.setText(bundle.getString("button.ok"));
					// All three buttons share cell 0 0 and flow in the order OK, Help, Cancel.
					buttonBar.add(jButtonOK, "cell 0 0");

					//---- jButtonHelp ----
					jButtonHelp.setText(bundle.getString("button.help"));
					jButtonHelp.addActionListener(e -> jButtonHelpActionPerformed(e));
					buttonBar.add(jButtonHelp, "cell 0 0");

					//---- jButtonCancel ----
					jButtonCancel.setText(bundle.getString("button.cancel"));
					jButtonCancel.addActionListener(e -> jButtonCancelActionPerformed(e));
					buttonBar.add(jButtonCancel, "cell 0 0");
				}
				dialogPane.add(buttonBar, BorderLayout.SOUTH);
			}
			contentPane.add(dialogPane, BorderLayout.CENTER);
			// Packs before positioning so that the size used for centring is known. Subclasses
			// that add content should call pack() again.
			pack();
			// With a null owner, setLocationRelativeTo() centres the dialog on the screen.
			setLocationRelativeTo(getOwner());
		}
	//------------------------------------------------------------------

}
