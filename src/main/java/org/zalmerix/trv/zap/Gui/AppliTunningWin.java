/*
 * Edits one favourite application's short name, URL and icon URL in a dialog, then saves the
 * change to the favourites file. The constructor finds the favourite by name through the dock's
 * lister and builds a modeless dialog with three labelled fields and two buttons. This instance is
 * the listener for both buttons. On validate, actionPerformed finds the favourite again, copies
 * the field values into it, asks Favoris to store the list and repaints the dock. Validate with
 * empty fields and cancel both end by disposing the dialog.
 */
package org.zalmerix.trv.zap.Gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.zalmerix.trv.zap.Dock;
import org.zalmerix.trv.zap.Messages;
import org.zalmerix.trv.zap.json.Application;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppliTunningWin extends AbstractAction {

	private static final Logger LOGGER = LoggerFactory.getLogger(AppliTunningWin.class);


	private final JDialog dialog;

	private final Application appli;

	private final Dock dock = Dock.getInstance();

	/**
	 * Kept so that actionPerformed can look up the favourite again by the same name the
	 * constructor received, even if the short name is edited.
	 */
	private final String applicationName;

	private JLabel labelName;

	private JTextField textFieldName;

	private JLabel labelUrl;

	private JTextField textFieldUrl;

	private JLabel labelIconUrl;

	private JTextField textFieldIconUrl;

	private JButton buttonOK;

	private JButton buttonCancel;


	public AppliTunningWin(String applicationName) {

		this.applicationName = applicationName;

		// on récupère l'objet Application correspondant
		appli = dock.getLister().getFavoriByName(applicationName).orElse(null);

		dialog = new JDialog();
		dialog.setTitle(Messages.getString("AppliTunningWin.title") + applicationName);
		dialog.setSize(450, 150);
		dialog.setResizable(false);

		// Four rows of two cells: each label sits beside its field, and the last row holds the two
		// buttons.
		JPanel fieldsPanel = new JPanel(new GridLayout(4, 2, 5, 5));

		// When no favourite matches, the error is shown and the constructor returns before any
		// field or button exists, so the dialog is never made visible and actionPerformed cannot
		// be reached from it.
		if(appli == null) {
			JOptionPane.showMessageDialog(dialog, Messages.getString("AppliTunningWin.unableToTuneApp"), Messages.getString("error"), JOptionPane.ERROR_MESSAGE);
			return;
		}

		labelName = new JLabel(Messages.getString("AppliTunningWin.labelName"), SwingConstants.TRAILING);
		textFieldName = new JTextField(appli.getShortName());
		fieldsPanel.add(labelName);
		labelName.setLabelFor(textFieldName);
		fieldsPanel.add(textFieldName);

		labelUrl = new JLabel(Messages.getString("AppliTunningWin.labelUrl"), SwingConstants.TRAILING);
		textFieldUrl = new JTextField(appli.getUrl());
		fieldsPanel.add(labelUrl);
		labelUrl.setLabelFor(textFieldUrl);
		fieldsPanel.add(textFieldUrl);

		labelIconUrl = new JLabel(Messages.getString("AppliTunningWin.labelIconUrl"), SwingConstants.TRAILING);
		// A null icon URL becomes an empty field. On validate, that empty text is stored as the
		// icon URL.
		if(appli.getIconUrl() != null ) {
			textFieldIconUrl = new JTextField(appli.getIconUrl());
		} else{
			textFieldIconUrl = new JTextField();
		}	
		fieldsPanel.add(labelIconUrl);
		labelIconUrl.setLabelFor(textFieldIconUrl);
		fieldsPanel.add(textFieldIconUrl);

		buttonOK = new JButton(Messages.getString("validate"));
		buttonOK.setActionCommand("ok");
		buttonOK.addActionListener(this);
		fieldsPanel.add(buttonOK);

		buttonCancel = new JButton(Messages.getString("cancel"));
		buttonCancel.addActionListener(this);
		buttonCancel.setActionCommand("cancel");
		fieldsPanel.add(buttonCancel);

		// conteneur
		JPanel contentPanel = new JPanel(new BorderLayout(0, 10));
		contentPanel.add(fieldsPanel, BorderLayout.CENTER);
		contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		dialog.setContentPane(contentPanel);

		// position centrée
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension window = dialog.getSize();
		// Centres the dialog on the screen. For example, on a 1920x1080 screen the 450x150 dialog
		// lands at (735, 465).
		dialog.setLocation((screen.width - window.width) / 2, (screen.height - window.height) / 2);

		// Made visible only after its size, content and location are set, so it appears already in
		// place.
		dialog.setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		// Any command other than "ok", including "cancel", just closes the dialog.
		if (e.getActionCommand().equalsIgnoreCase("ok")) {

			String shortName = textFieldName.getText();
			String url = textFieldUrl.getText();

			// Both name and URL must be non-empty. A blank entry shows the error but still reaches
			// dispose below, so the dialog closes without saving.
			if (shortName.compareTo("") == 0 || url.compareTo("") == 0) {
				JOptionPane.showMessageDialog(null, Messages.getString("AppliTunningWin.nameAndUrlMandatory"), Messages.getString("error"), JOptionPane.ERROR_MESSAGE);
			} else {
				// Looked up again rather than reusing appli. If no favourite has this name any
				// more, nothing is saved.
				final Optional<Application> fav = dock.getLister().getFavoriByName(applicationName);
				if (fav.isPresent()) {
					fav.get().setShortName(shortName);
					fav.get().setUrl(url);
					fav.get().setIconUrl(textFieldIconUrl.getText());
					// store rewrites the whole favourites list and reports a write failure as a
					// RuntimeException. Nothing catches it here, so dispose is then not reached.
					Favoris.getInstance().store();
					Dock.getInstance().repaint();
				}
			}
		}
		// The dialog is closed and its window released.
		dialog.dispose();
	}

}
