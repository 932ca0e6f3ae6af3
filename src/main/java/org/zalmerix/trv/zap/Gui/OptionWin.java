/*
 * Shows a small dialog for editing the proxy settings that Constants holds under PROXY,
 * PROXY_HOST, PROXY_PORT and NON_PROXY. The constructor loads the stored values into the widgets.
 * buildInterface creates, lays out, centres and shows the dialog. The same object listens to the
 * checkbox through stateChanged and to both buttons through actionPerformed. OK writes the values
 * back and calls updateSystemProperties, and either button disposes the dialog, so buildInterface
 * must run before any button event reaches actionPerformed.
 */
package org.zalmerix.trv.zap.Gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.zalmerix.trv.zap.Constants;
import org.zalmerix.trv.zap.Messages;

public class OptionWin extends AbstractAction implements ChangeListener {

	/**
	 * The labels are kept as fields, not only added to the panel, so that stateChanged can grey
	 * them out along with their text fields.
	 */
	final JCheckBox proxy;
	final JTextField proxyHost, proxyPort, nonProxyDomain;
	final JLabel proxyHostLabel, proxyPortLabel, nonProxyDomainLabel;
	JTextField xmlURL;
	private JDialog dialog;
	
	public OptionWin(){
		// The box starts checked only when the stored PROXY value equals "YES" exactly. The
		// comparison is case-sensitive, so "yes" or "NO" both leave it unchecked.
		proxy = new JCheckBox("", Constants.getInstance().valueForKey("PROXY").equals("YES"));
		proxyHost = new JTextField(Constants.getInstance().valueForKey("PROXY_HOST"));
		
		proxyHostLabel = new JLabel(Messages.getString("OptionWin.proxyHost"), JLabel.RIGHT);
		proxyPort = new JTextField(Constants.getInstance().valueForKey("PROXY_PORT"));
		proxyPortLabel = new JLabel(Messages.getString("OptionWin.proxyPort"), JLabel.RIGHT);
		nonProxyDomain = new JTextField(Constants.getInstance().valueForKey("NON_PROXY"));
		nonProxyDomainLabel = new JLabel(Messages.getString("OptionWin.noProxyFor"), JLabel.RIGHT);
		xmlURL = new JTextField();
	}
	
	public void buildInterface(){
		dialog = new JDialog();
		dialog.setResizable(false);
		// This fixed size is read back further down to centre the dialog; resizing is switched off
		// so the layout keeps to it.
		dialog.setSize(410, 180);
		dialog.setTitle(Messages.getString("OptionWin.title"));
		
		// With six rows fixed, GridLayout works out the column count from the component count: (10
		// + 6 - 1) / 6 = 2. The four label/control pairs and the button pair fill five rows, and
		// the sixth stays empty.
		JPanel fieldsPanel = new JPanel(new GridLayout(6, 2, 5, 5));
		fieldsPanel.add(new JLabel(Messages.getString("OptionWin.proxyUsage"), JLabel.RIGHT));
		proxy.setHorizontalAlignment(JLabel.LEFT);
		fieldsPanel.add(proxy);
		proxy.addChangeListener(this);
		
		
		fieldsPanel.add(proxyHostLabel);
		fieldsPanel.add(proxyHost);
		// The fields start disabled when the proxy is off; afterwards stateChanged keeps them in
		// step with the checkbox.
		if(!proxy.isSelected()) proxyHost.setEnabled(false);
		fieldsPanel.add(proxyPortLabel);
		fieldsPanel.add(proxyPort);
		if(!proxy.isSelected()) proxyPort.setEnabled(false);
		fieldsPanel.add(nonProxyDomainLabel);
		fieldsPanel.add(nonProxyDomain);
		if(!proxy.isSelected()) nonProxyDomain.setEnabled(false);
		
		JButton ok = new JButton(Messages.getString("validate"));
		JButton cancel = new JButton(Messages.getString("cancel"));
		// These command strings are what actionPerformed compares against to tell the two buttons
		// apart.
		ok.setActionCommand("ok");
		ok.addActionListener(this);
		cancel.setActionCommand("cancel");
		cancel.addActionListener(this);
		fieldsPanel.add(ok);
		fieldsPanel.add(cancel);
		
		JPanel contentPanel = new JPanel(new BorderLayout(0, 10));
		contentPanel.add(fieldsPanel, BorderLayout.CENTER);
		contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		dialog.setContentPane(contentPanel);
		
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize(); 
		Dimension window = dialog.getSize();
		// Centres the dialog on screen; for example, on a 1920x1080 screen the 410x180 dialog goes
		// to (755, 450).
		dialog.setLocation((screen.width - window.width) / 2, (screen.height - window.height) / 2);
		
		// A JDialog is not modal by default, so this call returns at once and the rest happens in
		// the listeners.
		dialog.setVisible(true);
	}
	
	public void actionPerformed(ActionEvent e) {
        // Any command other than "ok", which here means cancel, skips saving and only closes the
        // dialog.
        if(e.getActionCommand().equalsIgnoreCase("ok")){
        	String useProxy;
        	if(proxy.isSelected()) useProxy = "YES";
        	else useProxy = "NO";
        	
            Constants.getInstance().setProperty("PROXY", useProxy);
            Constants.getInstance().setProperty("PROXY_HOST", proxyHost.getText());
            Constants.getInstance().setProperty("PROXY_PORT", proxyPort.getText());
            Constants.getInstance().setProperty("NON_PROXY", nonProxyDomain.getText());
            Constants.getInstance().updateSystemProperties();
        }
        dialog.dispose();
    }

	/**
	 * Swing fires ChangeEvents for rollover and press as well as for selection. Re-applying the
	 * state from isSelected each time gives the same result however often it fires.
	 */
	public void stateChanged(ChangeEvent e) {
		if(proxy.isSelected()) {
			proxyHost.setEnabled(true);
			proxyPort.setEnabled(true);
			nonProxyDomain.setEnabled(true);
			proxyHostLabel.setEnabled(true);
			proxyPortLabel.setEnabled(true);
			nonProxyDomainLabel.setEnabled(true);
		} else {
			proxyHost.setEnabled(false);
			proxyPort.setEnabled(false);
			nonProxyDomain.setEnabled(false);
			proxyHostLabel.setEnabled(false);
			proxyPortLabel.setEnabled(false);
			nonProxyDomainLabel.setEnabled(false);
		}
	}
}
