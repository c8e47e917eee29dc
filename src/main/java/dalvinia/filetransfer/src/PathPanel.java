/*
 * Shows one side of a file-transfer view, local or remote, as a path field, a list of directories
 * and files, and a row of action buttons. Directory contents enter through setDirDetails, which
 * sorts directories and files separately and records lastDirIndex. That index is what the cell
 * renderer, the double-click handler and getSelectedFiles use to tell directory rows from file
 * rows. Every button, Enter in the path field, a double click and the Delete key forward to the
 * FileTransferHandler, and the localPath flag picks the local or remote method each time.
 */
package dalvinia.filetransfer.src;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

import dalvinia.filetransfer.messages.DirDetailsObject;

/**
 * The panel is its own action, mouse and key listener, so each handler below must check which
 * component fired the event.
 */
public class PathPanel extends JPanel implements ActionListener, MouseListener,
		KeyListener {
	private JPanel buttonPanel = new JPanel();

	private JButton upButton = new JButton("");

	private JButton copyButton = new JButton("");

	private JButton refreshButton = new JButton("");

	private JButton renameButton = new JButton("");

	private JButton deleteButton = new JButton("");

	private JButton addFolderButton = new JButton("");

	/**
	 * Holds directory names first and then file names, both without brackets, so a row's kind is
	 * known only by comparing its index with lastDirIndex.
	 */
	private JList pathList;

	private JPanel listPanel = new JPanel(new BorderLayout());

	private JTextField pathField = new JTextField();

	/**
	 * Fixed at construction; it picks the copy arrow, the button order, and whether each action
	 * goes to the local or remote handler method.
	 */
	private boolean localPath;

	private FileTransferHandler fileTransferHandler;

	private JScrollPane scrollPane;

	// Index of the last directory entry; directories are listed before files
	private int lastDirIndex;

	private ImageIcon folderImageIcon;

	public PathPanel(String title, boolean localPath) {
		this.localPath = localPath;
		JLabel titleLabel = new JLabel(title);
		setLayout(new BorderLayout());
		add(titleLabel, BorderLayout.NORTH);

		pathList = new JList();
		URL folderURL = getClass().getResource(
				"/dalvinia/filetransfer/images/folder.png");
		folderImageIcon = new ImageIcon(folderURL);
		// The renderer reads lastDirIndex on every paint, so the icons follow the latest
		// setDirDetails call without being rebuilt.
		class IconCellRenderer implements ListCellRenderer {
			protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();

			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				JLabel renderer = (JLabel) defaultRenderer
						.getListCellRendererComponent(list, value, index,
								isSelected, cellHasFocus);
				// The default renderer clears the icon for values that are not icons, so file rows
				// reused from the same label do not keep the folder icon. When there are no
				// directories, lastDirIndex is -1 and no row qualifies.
				if (index <= lastDirIndex) {
					renderer.setIcon(folderImageIcon);
				}
				return renderer;
			}
		}
		pathList.setCellRenderer(new IconCellRenderer());
		scrollPane = new JScrollPane(pathList);

		pathList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		copyButton.setToolTipText("Copy all selected files.");

		URL upArrowURL = getClass().getResource(
				"/dalvinia/filetransfer/images/arrow_up.png");
		ImageIcon upArrowImageIcon = new ImageIcon(upArrowURL);
		upButton.setIcon(upArrowImageIcon);
		upButton.setToolTipText("Move to parent directory.");
		add(buttonPanel, BorderLayout.SOUTH);

		pathField.setFont(new Font("Monospaced", Font.PLAIN, 12));
		pathList.setFont(new Font("Monospaced", Font.PLAIN, 12));
		listPanel.add(pathField, BorderLayout.NORTH);
		listPanel.add(scrollPane, BorderLayout.CENTER);
		listPanel.setBorder(BorderFactory.createEtchedBorder());
		add(listPanel, BorderLayout.CENTER);
		pathField.setToolTipText("You may manually change the path here.");
		upButton.addActionListener(this);
		copyButton.addActionListener(this);
		pathField.addActionListener(this);
		pathList.addMouseListener(this);

		refreshButton.setToolTipText("Refresh");
		URL refreshURL = getClass().getResource(
				"/dalvinia/filetransfer/images/arrow_refresh.png");
		ImageIcon refreshImageIcon = new ImageIcon(refreshURL);
		refreshButton.setIcon(refreshImageIcon);
		refreshButton.addActionListener(this);

		renameButton.setToolTipText("Rename");
		URL renameURL = getClass().getResource(
				"/dalvinia/filetransfer/images/note_edit.png");
		ImageIcon renameImageIcon = new ImageIcon(renameURL);
		renameButton.setIcon(renameImageIcon);
		renameButton.addActionListener(this);

		deleteButton.setToolTipText("Delete");
		URL deleteURL = getClass().getResource(
				"/dalvinia/filetransfer/images/delete.png");
		ImageIcon deleteImageIcon = new ImageIcon(deleteURL);
		deleteButton.setIcon(deleteImageIcon);
		deleteButton.addActionListener(this);

		addFolderButton.setToolTipText("Add folder");
		URL addFolderURL = getClass().getResource(
				"/dalvinia/filetransfer/images/folder_add.png");
		ImageIcon addFolderIcon = new ImageIcon(addFolderURL);
		addFolderButton.setIcon(addFolderIcon);
		addFolderButton.addActionListener(this);

		// The local panel ends its row with the copy button and the remote panel starts with it,
		// so the two rows mirror each other and each arrow points toward the other side.
		if (localPath) {
			URL rightArrowURL = getClass().getResource(
					"/dalvinia/filetransfer/images/arrow_right.png");
			ImageIcon rightArrowImageIcon = new ImageIcon(rightArrowURL);
			copyButton.setIcon(rightArrowImageIcon);

			buttonPanel.add(addFolderButton);
			buttonPanel.add(deleteButton);
			buttonPanel.add(renameButton);
			buttonPanel.add(refreshButton);
			buttonPanel.add(upButton);
			buttonPanel.add(copyButton);
		} else {
			URL leftArrowURL = getClass().getResource(
					"/dalvinia/filetransfer/images/arrow_left.png");
			ImageIcon leftArrowImageIcon = new ImageIcon(leftArrowURL);
			copyButton.setIcon(leftArrowImageIcon);

			buttonPanel.add(copyButton);
			buttonPanel.add(upButton);
			buttonPanel.add(refreshButton);
			buttonPanel.add(renameButton);
			buttonPanel.add(deleteButton);
			buttonPanel.add(addFolderButton);
		}
		// Key events from the list drive deletion through keyReleased.
		pathList.addKeyListener(this);
	}

	/**
	 * Must be called before the user can press anything, because every event handler calls the
	 * handler without a null check.
	 */
	public void setFileTransferHandler(FileTransferHandler fileTransferHandler) {
		this.fileTransferHandler = fileTransferHandler;
	}

	/**
	 * Builds the list as sorted directories followed by sorted files. lastDirIndex is updated
	 * before the list data is replaced, because the renderer and the selection helpers depend on
	 * it.
	 */
	public synchronized void setDirDetails(DirDetailsObject dirDetails) {
		class CaseInsensitiveComparator implements Comparator {
			public int compare(Object element1, Object element2) {
				String lowerElement1 = element1.toString().toLowerCase();
				String lowerElement2 = element2.toString().toLowerCase();
				return lowerElement1.compareTo(lowerElement2);
			}
		}
		CaseInsensitiveComparator caseInsensitiveComparator = new CaseInsensitiveComparator();

		pathField.setText(dirDetails.dir);
		Vector<String> dirs = new Vector<String>();
		Vector<String> files = new Vector<String>();
		for (String dir : dirDetails.dirs) {
			// Null and whitespace-only names are dropped before the count is taken, so
			// lastDirIndex matches the directory rows that are actually shown.
			if (dir == null || dir.trim().length() == 0) {
				continue;
			}
			dirs.addElement(dir);
		}
		// The sort ignores case: names "b", "A", "c" come out as "A", "b", "c".
		Collections.sort(dirs, caseInsensitiveComparator);
		// For example, three kept directories give lastDirIndex 2, so rows 0 to 2 are directories
		// and row 3 onward are files. With no directories the value is -1.
		lastDirIndex = dirs.size() - 1;
		for (String file : dirDetails.files) {
			if (file == null || file.trim().length() == 0) {
				continue;
			}
			files.addElement(file);
		}
		Collections.sort(files, caseInsensitiveComparator);
		Vector<String> filesAndDirs = new Vector<String>();
		for (String dir : dirs) {
			if (dir == null || dir.length() == 0) {
				continue;
			}
			filesAndDirs.add(dir);
		}
		for (String file : files) {
			if (file == null || file.length() == 0) {
				continue;
			}
			filesAndDirs.add(file);
		}
		// Replacing the data also clears the current selection.
		pathList.setListData(filesAndDirs);
	}

	/**
	 * Switches each child control on or off as a group.
	 */
	public void setEnabled(boolean enabled) {
		upButton.setEnabled(enabled);
		copyButton.setEnabled(enabled);
		pathField.setEnabled(enabled);
		scrollPane.setEnabled(enabled);
		pathList.setEnabled(enabled);
		refreshButton.setEnabled(enabled);
		renameButton.setEnabled(enabled);
		deleteButton.setEnabled(enabled);
		addFolderButton.setEnabled(enabled);
	}

	/**
	 * Each button maps to a pair of handler methods, and localPath chooses which one runs. Rename
	 * and delete pass the bracketed names from getSelectedFiles.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == upButton) {
			if (localPath) {
				fileTransferHandler.upLocalDir();
			} else {
				fileTransferHandler.upRemoteDir();
			}
		}
		if (e.getSource() == copyButton) {
			if (localPath) {
				fileTransferHandler.copyToRemote();
			} else {
				fileTransferHandler.copyToLocal();
			}
		}
		// Pressing Enter in the path field sends whatever text was typed as the new directory. It
		// is not checked here.
		if (e.getSource() == pathField) {
			if (localPath) {
				fileTransferHandler.setLocalDir(pathField.getText());
			} else {
				fileTransferHandler.setRemoteDir(pathField.getText());
			}
		}
		if (e.getSource() == refreshButton) {
			if (localPath) {
				fileTransferHandler.refreshLocalDir();
			} else {
				fileTransferHandler.refreshRemoteDir();
			}
		}
		if (e.getSource() == renameButton) {
			if (localPath) {
				fileTransferHandler.renameLocal(getSelectedFiles());
			} else {
				fileTransferHandler.renameRemote(getSelectedFiles());
			}
		}
		if (e.getSource() == deleteButton) {
			if (localPath) {
				fileTransferHandler.deleteLocalFiles(getSelectedFiles());
			} else {
				fileTransferHandler.deleteRemoteFiles(getSelectedFiles());
			}
		}
		if (e.getSource() == addFolderButton) {
			if (localPath) {
				fileTransferHandler.addLocalFolder();
			} else {
				fileTransferHandler.addRemoteFolder();
			}
		}
	}

	public void mouseClicked(MouseEvent e) {
		// Only a double click on a directory entry changes directory
		if (pathList.getSelectedIndex() < 0
				|| pathList.getSelectedIndex() > lastDirIndex) {
			return;
		}
		// The new path joins the current path text and the selected name, which has no brackets.
		// For example, "/home/u" with "docs" gives "/home/u/docs".
		if (e.getClickCount() > 1) {
			String dirName = pathList.getSelectedValue().toString();
			String currentPath = pathField.getText();
			String fileSep;
			// A path with any '/' is treated as slash-separated. Otherwise a backslash is used, so
			// "C:\data\" with "x" gives "C:\data\x", because no second separator is added.
			if (currentPath.indexOf('/') != -1) {
				fileSep = "/";
			} else {
				fileSep = "\\";
			}
			StringBuffer newPath = new StringBuffer(currentPath);
			if (!(newPath.toString().endsWith(fileSep))) {
				newPath.append(fileSep);
			}
			newPath.append(dirName);

			if (localPath) {
				fileTransferHandler.setLocalDir(newPath.toString());
			} else {
				fileTransferHandler.setRemoteDir(newPath.toString());
			}
		}
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	/**
	 * Returns the displayed names of all selected rows in list order, directories as "[name]".
	 * Returns an empty array when nothing is selected.
	 */
	public String[] getSelectedFiles() {
		// Both arrays come back in ascending row order, so objects[i] and indices[i] refer to the
		// same row. With lastDirIndex 1 and rows 0 ("src") and 3 ("a.txt") selected, the result is
		// ["[src]", "a.txt"].
		Object[] objects = pathList.getSelectedValues();
		int[] indices = pathList.getSelectedIndices();
		String[] files = new String[objects.length];
		for (int i = 0; i < files.length; i++) {
			files[i] = indices[i] <= lastDirIndex ? "[" + objects[i] + "]" : objects[i].toString();
		}

		return files;
	}

	public void keyPressed(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
		// Releasing Delete in the list sends the current selection to the same delete method the
		// delete button uses.
		if (e.getKeyChar() == KeyEvent.VK_DELETE) {
			if (localPath) {
				fileTransferHandler.deleteLocalFiles(getSelectedFiles());
			} else {
				fileTransferHandler.deleteRemoteFiles(getSelectedFiles());
			}
		}
	}

	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Drops the panel's references to its child components and the handler.
	 */
	public void finalize() {
		buttonPanel = null;

		upButton = null;

		copyButton = null;

		refreshButton = null;

		deleteButton = null;

		addFolderButton = null;

		pathList = null;

		listPanel = null;

		pathField = null;

		fileTransferHandler = null;

		scrollPane = null;
	}
}
