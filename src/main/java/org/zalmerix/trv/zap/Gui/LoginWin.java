/*
 * Modal dialog asking for a user name and a password. It is shown from inside the constructor, so
 * the constructor returns only after the dialog closes. The name field is prefilled with the given
 * login or, when that is null or empty, with the system user.name property. Validate, or Enter,
 * copies both fields into m_loginName and m_password before closing. Cancel or Escape closes
 * without copying, which leaves both as empty strings, and isFilled then returns false.
 */
package org.zalmerix.trv.zap.Gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

import org.zalmerix.trv.zap.Messages;

public class LoginWin extends JDialog {

	private final boolean m_succeeded = false;

	private final JTextField m_loginNameBox;

	private final JPasswordField m_passwordBox;

	private final int m_errCounter = 0;

	private String m_loginName = "";

	private String m_password = "";

	public LoginWin(Frame parent, String login) {

		// The true argument makes the dialog modal, which is why setVisible at the end of the
		// constructor blocks until dispose.
		super(parent, Messages.getString("LoginWin.title"), true);

		JPanel fieldPanel = new JPanel();
		// Four rows: the username label, the name field, the password label and the password
		// field.
		fieldPanel.setLayout(new GridLayout(4, 1, 10, 0));
		fieldPanel.setBorder(new CompoundBorder(new EtchedBorder(EtchedBorder.RAISED), new EmptyBorder(5, 5, 5, 5)));

		fieldPanel.add(new JLabel(Messages.getString("LoginWin.username")));
		if (login != null && !login.equalsIgnoreCase("")) {
			m_loginNameBox = new JTextField(login);
		}
		else
			m_loginNameBox = new JTextField(System.getProperty("user.name"));

		fieldPanel.add(m_loginNameBox);
		fieldPanel.add(new JLabel(Messages.getString("LoginWin.password")));
		m_passwordBox = new JPasswordField(16);
		// The windowActivated handler below moves focus to the name field each time the window is
		// activated.
		m_passwordBox.requestFocus();
		fieldPanel.add(m_passwordBox);

		JPanel mainPanel = new JPanel();
		mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		mainPanel.setLayout(new FlowLayout());
		mainPanel.add(fieldPanel);

		ActionListener listener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				m_loginName = m_loginNameBox.getText();
				// getPassword returns a char array, which is copied into a String here.
				m_password = new String(m_passwordBox.getPassword());
				dispose();
			}
		};

		JButton saveButton = new JButton(Messages.getString("validate"));
		saveButton.addActionListener(listener);
		// Enter validates through the default button and also through a keystroke bound on the
		// root pane for the whole focused window. Both go to the same listener.
		getRootPane().setDefaultButton(saveButton);
		KeyStroke entrer = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		getRootPane().registerKeyboardAction(listener, entrer, JComponent.WHEN_IN_FOCUSED_WINDOW);
		mainPanel.add(saveButton);

		JButton cancelButton = new JButton(Messages.getString("cancel"));
		// The variable is reused for the cancel action, which only disposes, so the fields are
		// never copied.
		listener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				dispose();
			}
		};
		cancelButton.addActionListener(listener);
		KeyStroke echap = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		getRootPane().registerKeyboardAction(listener, echap, JComponent.WHEN_IN_FOCUSED_WINDOW);
		mainPanel.add(cancelButton);

		getContentPane().add(mainPanel, BorderLayout.CENTER);
		// pack sizes the dialog to its contents before it is centred over the parent.
		pack();
		setResizable(false);
		setLocationRelativeTo(parent);

		addWindowListener(new WindowAdapter() {

			@Override
			public void windowActivated(WindowEvent e) {
				m_loginNameBox.requestFocus();
			}
		});

		// Blocks here until dispose because the dialog is modal, so the getters give meaningful
		// values once the constructor has returned.
		setVisible(true);
	}

	public String getLoginName() {
		return m_loginName;
	}

	public String getPassword() {
		return m_password;
	}

	public boolean isFilled() {
		// Both values must be non-empty; comparing with the empty string ignoring case is just an
		// emptiness test.
		if (m_loginName.equalsIgnoreCase("") || m_password.equalsIgnoreCase("")) {
			return false;
		}
		else
			return true;
	}
}
