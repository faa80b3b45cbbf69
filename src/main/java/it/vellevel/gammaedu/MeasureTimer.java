/*
 * Drives the acquisition screen's countdown using the circular progress bar, the mm:ss text and
 * the start/stop image taken from FragmentAcquisitionBinding. start marks STARTED and draws the
 * full time, and updateTimer redraws from the elapsed seconds. stop resets the text and fills the
 * bar, while setLoading shows the calculating text and hides the start/stop image.
 */
package it.vellevel.gammaedu;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.vellevel.gammaedu.databinding.FragmentAcquisitionBinding;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MeasureTimer {
    private TimerStatus status;
    private int time;
    private final TextView textViewTime;
    private final ProgressBar progressBarCircle;
    private final ImageView imageViewStartStop;
    private FragmentAcquisitionBinding binding;


    public MeasureTimer(FragmentAcquisitionBinding binding) {
        textViewTime = binding.textViewTimeAcquisition;
        progressBarCircle = binding.progressBarAcquisition;
        imageViewStartStop = binding.imageViewStop;
        // Starting in the STOPPED state means getStatus is never null.
        stop();
    }

    public TimerStatus getStatus() {
        return status;
    }

    /**
     * The bar's max becomes totalSeconds and its progress the remaining time. For example,
     * totalSeconds 600 and seconds 150 give progress 450 and the text 07:30.
     */
    public void updateTimer(int totalSeconds, int seconds) {
        time = totalSeconds;
        // progress circle bar
        setProgressBarValues(totalSeconds, seconds);
        // countdown TextView
        textViewTime.setText(hmsTimeFormatter(seconds));
        // update progress circle
        progressBarCircle.setProgress(time - seconds);
        // update text view (countdown)
        textViewTime.setText(hmsTimeFormatter(time - seconds));
    }

    public void start(int totalSeconds) {
        status = TimerStatus.STARTED;
        updateTimer(totalSeconds, 0);
    }

    public void stop() {
        status = TimerStatus.STOPPED;
        textViewTime.setText(R.string.start_time);
        // Equal max and progress draw the circle full.
        setProgressBarValues(10, 10);
    }

    public void setLoading() {
        textViewTime.setText(R.string.calculating);
        imageViewStartStop.setVisibility(View.GONE);
    }

    public void setOnStartStopClickListener(View.OnClickListener onClickListener) {
        imageViewStartStop.setOnClickListener(onClickListener);
    }

    /**
     * Set progress circle max value and current value.
     * @param totalTime max value
     * @param timeRemaining current value
     */
    private void setProgressBarValues(int totalTime, int timeRemaining){
        progressBarCircle.setMax(totalTime);
        progressBarCircle.setProgress(timeRemaining);
    }

    /**
     * Shows only the minutes and seconds within the hour. For example, 3725 seconds is 62 minutes
     * minus 60 for its one hour, and 3725 minus 3720 seconds, giving 02:05; the hour is dropped.
     * Locale.US keeps the digits ASCII.
     */
    public static String hmsTimeFormatter(int seconds) {
        return String.format(Locale.US, "%02d:%02d",
                TimeUnit.SECONDS.toMinutes(seconds) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(seconds)),
                TimeUnit.SECONDS.toSeconds(seconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(seconds))
        );
    }
}
