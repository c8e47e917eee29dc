/*
 * Progress display for one transfer: a label with the transferred and total sizes and a time
 * estimate, above a progress bar. setTotalByteCount must be called first, since it sets the bar's
 * maximum and starts the clock that setCurrentByteCount measures elapsed time against.
 */
package dalvinia.filetransfer.src;

import java.awt.BorderLayout;
import java.text.NumberFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class FileTransferPanel extends JPanel {
	private long startTime;
	private JLabel currentFileLabel;
	private 	JProgressBar progBar;
	private String filename;
	private int totalByteCount;
	/**
	 * Shared formatter kept at two fraction digits; getFileSizeString resets its integer digit
	 * count on each call.
	 */
	NumberFormat nf = NumberFormat.getInstance();
	/**
	 * Integer digit count for sizes, kept between calls: it changes only for sizes above
	 * 1,000,000, so smaller sizes reuse the last value.
	 */
	private int maxDigitCount = 1;

	public FileTransferPanel() {
		super();
		progBar = new JProgressBar();
		setLayout(new BorderLayout());
		currentFileLabel = new JLabel();
		JPanel labelPanel = new JPanel();
		labelPanel.add(currentFileLabel);
		add(labelPanel,
				BorderLayout.NORTH);
		add(progBar, BorderLayout.SOUTH);
		progBar.setMaximum(100);
		progBar.setMinimum(0);
		progBar.setValue(0);
		progBar.setStringPainted(true);
		
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
	}
	
	public void setTotalByteCount(int totalByteCount) {
		progBar.setMaximum(totalByteCount);
		startTime = System.currentTimeMillis();
		this.totalByteCount = totalByteCount;
	}
	
	public void setCurrentByteCount(int currentByteCount) {
		progBar.setValue(currentByteCount);
		// Remaining time is elapsed time times (total / current - 1): 250 of 1000 bytes after 2000
		// ms gives 3 × 2000 = 6000 ms, shown as 0 mins 6 sec.
		float fractionLeft = totalByteCount / (float)currentByteCount;
		fractionLeft -= 1;
		String timeLeftString = getTimeString((long) ( 
				(System.currentTimeMillis() - startTime)
		* fractionLeft)
		);
		String transferredSize =getFileSizeString(currentByteCount);
		String totalSize = getFileSizeString(totalByteCount);
		if (filename == null)
			currentFileLabel.setText(
				"Transferred " + transferredSize + " of " + totalSize + ", estimated time left " + timeLeftString);
		else
			currentFileLabel.setText(
					"Transferred " + transferredSize +
					" of " + totalSize + 
					" for " + filename +
					", estimated time left " + 
					timeLeftString);	
		
	}

	public  String getFileSizeString(long size) {
		StringBuffer fileSizeStringBuffer = new StringBuffer();

		if (size > 1000000000)
			maxDigitCount = 4;
		else if (size > 100000000)
			maxDigitCount = 3;
		else if (size > 10000000)
			maxDigitCount = 2;
		else if (size > 1000000)
			maxDigitCount = 1;
	
		nf.setMaximumIntegerDigits(maxDigitCount);
		nf.setMinimumIntegerDigits(maxDigitCount);

		// Below 1000 the raw count is returned; from 1000 up the size is shown in MB with two
		// decimals, so 2500000 gives 2.50 MB.
		if (size < 1000)
			return size+" bytes";
		
		float kBytes = size /(float) 1000;
		float mBytes = size /(float)1000000;

		if (kBytes > 0 && mBytes == 0) 			
			fileSizeStringBuffer.append(nf.format(kBytes) + " KB");
		else
			fileSizeStringBuffer.append(nf.format(mBytes) + " MB");
		
	return fileSizeStringBuffer.toString();	
	}

	public void setCurrentFilename(String filename) {
		this.filename = filename;
	}

	  public String getTimeString(long milliSeconds) {
		  StringBuffer strBuf = new StringBuffer();
		  // Splits milliseconds into whole hours, minutes and seconds, so 3725000 gives 1 hours 2
		  // mins 5 sec; hours appear only when nonzero.
		  long hours = milliSeconds / (1000 * 60 * 60);
		  long mins = (milliSeconds / (1000 * 60)) % 60;
		  long seconds = (milliSeconds / 1000) % 60;
		  if (hours > 0)
			  strBuf.append(hours + " hours ");
		  strBuf.append(mins +" mins " + seconds +" sec");
		  return strBuf.toString();
	  }
	}
