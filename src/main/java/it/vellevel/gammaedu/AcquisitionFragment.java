/*
 * Shows a running acquisition and leaves the screen once the detector reports DONE or IDLE. It
 * observes the activity-scoped view model's acquisition. Each update drives the countdown timer,
 * the histogram and the summary texts, then may navigate away. Stopping, by back press or through
 * the confirmation dialog, only sets the "STOP" command on the view model. Navigation waits for a
 * later update that carries IDLE or DONE.
 */
package it.vellevel.gammaedu;

import android.content.DialogInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;

import it.vellevel.gammaedu.databinding.FragmentAcquisitionBinding;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AcquisitionFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AcquisitionFragment extends Fragment {

	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	private String mParam1;
	private String mParam2;

	private FragmentAcquisitionBinding binding;
	private AlertDialog alertDialog;

	private Histogram histogram;
	private MyViewModel viewModel;
	private MeasureTimer measureTimer;

	public AcquisitionFragment() {
	}

	public static AcquisitionFragment newInstance(String param1, String param2) {
		AcquisitionFragment fragment = new AcquisitionFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
		// Scoped to the activity, so this fragment shares the instance with the activity and its
		// other fragments.
		viewModel = new ViewModelProvider(requireActivity()).get(MyViewModel.class);

		// Enabled from the start and tied to this fragment's lifecycle, so while it is shown a
		// back press becomes a stop command instead of navigating back.
		OnBackPressedCallback callback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				viewModel.setCommand("STOP");
			}
		};

		requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);

		// Built once and reused. The stop image shows it, and leaving this screen dismisses it.
		AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());


		// Add the buttons
		builder.setPositiveButton(R.string.stop_dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				viewModel.setCommand("STOP");
			}
		});
		builder.setNegativeButton(R.string.stop_dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				alertDialog.dismiss();
			}
		});

		builder.setTitle(R.string.stop_dialog_title);

		// Create the AlertDialog
		alertDialog = builder.create();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		binding = FragmentAcquisitionBinding.inflate(inflater, container, false);
		return binding.getRoot();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Recreated for each new view because both keep references to the binding's views.
		histogram = new Histogram(requireActivity(), binding.chart);
		measureTimer = new MeasureTimer(binding);

		binding.imageViewStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				alertDialog.show();
			}
		});

		// Observing with the view lifecycle owner stops delivery once the view is destroyed, so
		// updates never reach a null binding.
		viewModel.getAcquisition().observe(getViewLifecycleOwner(), this::updateAcquisition);

		// When the acquisition starts an image is loaded
		binding.imageViewPhoto.setImageBitmap(viewModel.getPhoto().getValue());
	}

	private void updateAcquisition(Acquisition acquisition) {
		// Starts only from STOPPED, so the first update of a run starts the timer with the run's
		// duration. Later updates only resync it with duration and elapsed.
		if(measureTimer.getStatus() == TimerStatus.STOPPED) {
			measureTimer.start(acquisition.getDuration());
		}
		
		measureTimer.updateTimer(acquisition.getDuration(), acquisition.getElapsed());
		histogram.setSpectrum(acquisition.getSpectrum());
		binding.acquisitionSummary.runNameTextView.setText(acquisition.getRunName());
		binding.acquisitionSummary.elapsedTextView.setText(MeasureTimer.hmsTimeFormatter(acquisition.getElapsed()));
		binding.acquisitionSummary.environmentTextView.setText(acquisition.getEnvironment());
		
		// Without a location the coordinate fields keep their previous text.
		if(acquisition.hasLocation()) {
			binding.acquisitionSummary.latitudeTextView.setText(acquisition.getLocation().getFormattedLatitudeInDegree());
			binding.acquisitionSummary.longitudeTextView.setText(acquisition.getLocation().getFormattedLongitudeInDegree());
		}

		if (acquisition.getDetectorStatus() == DetectorStatus.CALC) {
			measureTimer.setLoading();
		}

		handleFragmentTransaction(acquisition);
	}

	private void handleFragmentTransaction(Acquisition acquisition) {
		// DONE plays the default notification sound and opens the result screen, and IDLE returns
		// to input. The dialog is dismissed first so it does not stay open over the next screen.
		// DAQ and CALC stay here.
		if(acquisition.getDetectorStatus() == DetectorStatus.DONE) {
			alertDialog.dismiss();
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(requireActivity(), notification);
			r.play();
			NavHostFragment.findNavController(AcquisitionFragment.this)
					.navigate(R.id.action_acquisitionFragment_to_resultFragment);
		} else if(acquisition.getDetectorStatus() == DetectorStatus.IDLE) {
			alertDialog.dismiss();
			NavHostFragment.findNavController(AcquisitionFragment.this)
					.navigate(R.id.action_acquisitionFragment_to_inputFragment);
		}
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Released so the destroyed view hierarchy is not held while the fragment object lives on.
		binding = null;
	}
}
