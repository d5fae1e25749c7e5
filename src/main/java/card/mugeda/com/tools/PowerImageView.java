package card.mugeda.com.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image that the record screen shows while its recording plays back.
 */
public class PowerImageView extends ImageView {

	public PowerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
