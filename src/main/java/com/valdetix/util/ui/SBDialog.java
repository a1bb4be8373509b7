package com.valdetix.util.ui;

import java.awt.Window;

import javax.swing.JDialog;

/**
 * A dialog that records whether the user closed it with OK.
 */
public class SBDialog extends JDialog {

    private boolean ok = false;

    /**
     * @param parent the owner window
     * @param modal whether the dialog blocks its owner while shown
     */
    public SBDialog(Window parent, boolean modal) {
        // DEFAULT_MODALITY_TYPE is APPLICATION_MODAL, so a modal dialog blocks every window of the
        // application, not only its parent.
        super(parent, modal ? DEFAULT_MODALITY_TYPE : ModalityType.MODELESS);
    }

    /**
     * Records OK and closes the dialog.
     */
    public void setOK() {
        ok = true;
        dispose();
    }

    /**
     * @return true once the dialog was closed with OK
     */
    public boolean isOK() {
        return ok;
    }
}
