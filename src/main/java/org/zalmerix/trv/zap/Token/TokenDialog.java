/*
 * Asks the user for the token PIN in a modal dialog and also reads and writes the PKCS#11 driver
 * path setting. The constructor builds the panel and then blocks in setVisible until a button or
 * key hides the window. "Valider", or the Enter key, stores the typed characters in m_pin.
 * "Annuler", or Escape, disposes of the window and sets m_pin to null. getPin is meant to be read
 * after the constructor returns. The driver path is stored in Constants under PKCS11_DRIVER, which
 * is also where Token gets its library.
 */
package org.zalmerix.trv.zap.Token;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

import org.zalmerix.trv.zap.Constants;

public class TokenDialog extends JDialog {
	private final JTextField m_driverBox;
	private final JPasswordField m_passwordBox;

	// return values
	private char[] m_pin;

	public TokenDialog(JFrame owner) {
		super(owner, "Token ikey_3000", true);
		JPanel fieldPanel = new JPanel();
		fieldPanel.setLayout(new GridLayout(4, 1, 10, 0));

		fieldPanel.setBorder(new CompoundBorder(new EtchedBorder(EtchedBorder.RAISED), new EmptyBorder(5, 5, 5, 5)));
		m_driverBox = new JTextField(getDriverName());
		fieldPanel.add(new JLabel("Mot de passe du token:"));

		m_passwordBox = new JPasswordField(16);
		m_passwordBox.requestFocus();
		fieldPanel.add(m_passwordBox);

		JPanel mainPanel = new JPanel();
		mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		mainPanel.setLayout(new FlowLayout());
		mainPanel.add(fieldPanel);

		ActionListener listener;

		// "Valider"-button
		listener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// getPassword returns the typed characters as an array, not a String.
				m_pin = m_passwordBox.getPassword();
				setVisible(false);
			}
		};

		JButton saveButton = new JButton("Valider");
		saveButton.addActionListener(listener);
		getRootPane().setDefaultButton(saveButton);
		// This binding makes Enter confirm the PIN wherever focus is inside the window.
		getRootPane().registerKeyboardAction(listener, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		mainPanel.add(saveButton);

		JButton cancelButton = new JButton("Annuler");
		listener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				dispose();
				setVisible(false);
				// After a cancel, getPin returns null. Closing the window from the title bar also
				// leaves it null, because m_pin is never assigned on that path.
				m_pin = null;
			}
		};
		cancelButton.addActionListener(listener);
		// Escape runs the same cancel listener, so it has the same effect as the "Annuler" button.
		getRootPane().registerKeyboardAction(listener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		mainPanel.add(cancelButton);

		getContentPane().add(mainPanel, BorderLayout.CENTER);

		pack();
		setLocationRelativeTo(owner);
		setResizable(false);
		// Because the dialog is modal, construction returns only after one of the listeners hides
		// it.
		setVisible(true);
	}

	public static String getDriverName() {
		return Constants.getInstance().valueForKey("PKCS11_DRIVER");
	}

	public void setDriverName(String driverPath) {
		// The new path is stored through Constants under the same key that getDriverName reads.
		// Token reads it only when its constructor runs.
		Constants.getInstance().setProperty("PKCS11_DRIVER", driverPath);
	}

	public char[] getPin() {
		return m_pin;
	}

}
