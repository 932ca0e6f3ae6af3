/*
 * Builds a modal list of radio buttons, one per string, and records which one the user confirms.
 * The constructor creates the buttons through createSimpleDialogBox, lays them out with
 * createPane, and then shows the dialog. Showing it blocks the caller. The "Valider" listener
 * copies the selected button's action command into choice and hides the dialog, which lets the
 * constructor return. Callers should read getChoice only after construction has finished.
 */
package org.zalmerix.trv.zap.Token;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Modal chooser that shows each string of choices as a radio button. The constructor blocks until
 * the dialog is hidden, and getChoice then returns the selected string.
 */
public class ChooseDialog {

	private final JDialog dialog;
	private final List<String> choices;
	private String choice;

	public ChooseDialog(List<String> choices) {

		// This must be assigned before createSimpleDialogBox runs, because that method reads
		// choices to size and fill its button array.
		this.choices = choices;

		// The dialog has no owner window, and the true flag makes it modal, so setVisible below
		// waits.
		dialog = new JDialog((Frame) null,
				"Choix du certificat", true);

		JPanel choicePanel = createSimpleDialogBox();

		JLabel title = new JLabel(
				"Choisissez votre certificat",
				JLabel.CENTER);
		choicePanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 5, 20));

		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(title, BorderLayout.NORTH);
		dialog.getContentPane().add(choicePanel, BorderLayout.CENTER);
		dialog.pack();
		// Hiding the dialog lets this call return. Closing it from the title bar also hides it,
		// but then choice stays null.
		dialog.setVisible(true);

	}

	private JPanel createSimpleDialogBox() {
		int numButtons = choices.size();
		final JRadioButton[] radioButtons = new JRadioButton[numButtons];
		final ButtonGroup group = new ButtonGroup();
		JButton voteButton = null;

		for (int i = 0; i < choices.size(); i++) {
			radioButtons[i] = new JRadioButton(choices.get(i));
			// The action command is the label itself, so the chosen string comes back unchanged.
			// Two equal strings give the same result.
			radioButtons[i].setActionCommand(choices.get(i));
			group.add(radioButtons[i]);
		}

		// choices must not be empty: with no entries this index throws, and there would be nothing
		// to select.
		radioButtons[0].setSelected(true);

		voteButton = new JButton("Valider");
		voteButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// getSelection is not null here because the first button starts selected, and a
				// ButtonGroup keeps one button selected once any is.
				choice = group.getSelection().getActionCommand();
				dialog.setVisible(false);
			}
		});

		// The empty description becomes an empty label above the buttons.
		return createPane("", radioButtons,
				voteButton);
	}

	private JPanel createPane(String description,
			JRadioButton[] radioButtons,
			JButton showButton) {
		int numChoices = radioButtons.length;
		JPanel box = new JPanel();
		JLabel label = new JLabel(description);
		box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));
		box.add(label);

		for (int i = 0; i < numChoices; i++) {
			box.add(radioButtons[i]);
		}

		JPanel pane = new JPanel();
		pane.setLayout(new BorderLayout());
		pane.add(box, BorderLayout.NORTH);
		pane.add(showButton, BorderLayout.SOUTH);
		return pane;
	}

	/**
	 * This returns null if the dialog was closed without pressing "Valider".
	 */
	public String getChoice() {
		return choice;
	}

}
