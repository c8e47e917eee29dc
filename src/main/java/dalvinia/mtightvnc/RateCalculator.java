package dalvinia.mtightvnc;

public class RateCalculator {

	private long rateCalcPeriod = 1000;
	private long ratePeriodStart;
	private long bpsByteCount;
	private ButtonPanel buttonPanel;


	public RateCalculator() {
		initRatePeriod();
	}

	public void setButtonPanel(ButtonPanel buttonPanel) {
		this.buttonPanel = buttonPanel;
	}
	private void initRatePeriod() {
		ratePeriodStart = System.currentTimeMillis();
		bpsByteCount = 0;
	}

	/**
	 * Add the bytes that have been transferred to the transfer rate calculator.
	 * 
	 * If the rate calculation period has elapsed since the start of the current
	 * period then ask the button panel to update the displayed rates.
	 * @param byteCount The number of bytes transferred.
	 */
	public synchronized void add(int byteCount) {

		// Bytes keep accumulating until getKbps is called. Only getKbps starts a new period.
		bpsByteCount += byteCount;

		long currentTime = System.currentTimeMillis();
		// Once the 1000 ms period has passed, every later add asks the panel to refresh.
		if (currentTime>=ratePeriodStart+rateCalcPeriod) {
			if (buttonPanel != null) {
				buttonPanel.updateRates();
			}
		}
	}
	
	/**
	 * Returns thousands of bytes per second and starts a new period. For example, 5000 bytes over
	 * 2.5 s gives 2000 B/s, which is returned as 2.0.
	 */
	public double getKbps() {
		long currentTime = System.currentTimeMillis();
		double secondsElapsed = (currentTime - ratePeriodStart)/1000d;

		// Less than a second of data gives no rate.
		if (secondsElapsed<1d)
			return 0d;

		if (secondsElapsed<=0 || bpsByteCount<=0) {
			return 0d;
		}
			// BPS is byte per second
			double bps = bpsByteCount/secondsElapsed;
			initRatePeriod();
			return bps/1000d;
	}

}
