/*
 * Board tile that picks one of three layouts at random when it is created. settleView then picks
 * which image slots, with ids p1 to p7, will show pins.
 */
package ssyx.MiShang.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ssyx.MiShang.R;

public class BoardView extends LinearLayout {

	public LinearLayout info;
	public TextView boardName;
	public TextView pinCount;
	public ImageView[] pins;
	private Context context;
	private final int LEN = 7;

	public BoardView(Context context) {
		super(context);
		this.context = context;
		// style runs from 0 to 99: above 75 (24 values) gives board_view_1, 51 to 75 (25 values)
		// gives board_view_3, and 0 to 50 (51 values) gives board_view_2.
		int style = (int) (Math.random() * 100);
		if (style > 75)
			((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.board_view_1, this);
		else if (style <= 75 && style > 50)
			((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.board_view_3, this);
		else
			((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.board_view_2, this);

		info = (LinearLayout) findViewById(R.id.info);
		boardName = (TextView) findViewById(R.id.boardname);
		pinCount = (TextView) findViewById(R.id.pinnum);
	}

	public BoardView(Context context, AttributeSet atts) {
		super(context, atts);
	}

	public void settleView(int pin_num) {
		if(pin_num!=0){
			pins = new ImageView[pin_num];

			// With fewer pins than LEN, slots are chosen at random and always include p1. With LEN
			// or more, slots p1 to p7 are taken in order and only the first LEN entries of pins
			// are set.
			if (pin_num < LEN) {
				int res_id;
				int[] view_index = randomIndex(pin_num);
				for (int i = 0; i < pin_num; i++) {
					res_id = context.getResources().getIdentifier("p" + view_index[i], "id",
							context.getPackageName());
					pins[i] = (ImageView) findViewById(res_id);
				}

			} else {
				int res_id;
				for (int i = 0; i < LEN; i++) {
					res_id = context.getResources().getIdentifier("p" + (i + 1), "id", context.getPackageName());
					pins[i] = (ImageView) findViewById(res_id);
				}
			}
		}
	}
	/**
	 * 生成随机定位，第一个固定为1，其余从2~7中不重复选取
	 * @param num 需要的位置数
	 * @return 位置编号数组
	 */
	private int[] randomIndex(int num) {
		int[] result = new int[num];
		int[] content = new int[6];
		for (int i = 0; i < 6; i++) {
			content[i] = i + 2;
		}
		result[0] = 1;
		int len = 6;
		int r;
		// Each step takes a random entry from the first len of content, moves the last entry into
		// its place and shrinks len, so no number repeats; settleView passes 1 to 6. Example for
		// num 3: r of 4 gives 6 and content becomes 2,3,4,5,7; then r of 0 gives 2, so the result
		// is 1,6,2.
		for (int i = 1; i < num; i++) {
			r = (int) (Math.random() * len);
			result[i] = content[r];
			content[r] = content[len - 1];
			len -= 1;
		}
		return result;
	}
}
