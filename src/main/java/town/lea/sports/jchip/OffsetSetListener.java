package town.lea.sports.jchip;

import android.content.DialogInterface;
import android.widget.SeekBar;

class OffsetSetListener implements DialogInterface.OnClickListener
{
    final OffsetTimeDialog dialog;
	final SeekBar seekBar;

	OffsetSetListener( OffsetTimeDialog dialog, SeekBar seekBar )
    {
        this.dialog = dialog;
		this.seekBar = seekBar;
    }

    /**
     * The hosting activity must be a J2xxHyperTerm. The slider position goes through
     * progressToOffset before it reaches setTimeOffset.
     */
    public void onClick( DialogInterface dialogInterface, int i )
    {
        ( (J2xxHyperTerm)this.dialog.getActivity() ).setTimeOffset( this.dialog.progressToOffset( seekBar.getProgress() ) );
    }
}
