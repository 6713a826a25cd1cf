/*
 * Shows a grid of pins for one category in a PuzzleView, with a spinner in the header for
 * switching category. In init, the category id from the launching intent picks the request path
 * and the "slug" post parameter. Choosing a spinner item later replaces that parameter with the
 * matching entry of slugs and refreshes the view. A long press on a pin stores it in puzzle and
 * opens an operation dialog whose first item hands that pin to Repin, while the view's loading
 * callbacks show or hide the progress bar kept by findViews.
 */
package ssyx.MiShang.UI;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;

import ssyx.MiShang.R;
import ssyx.MiShang.common.LoadingEffect;
import ssyx.MiShang.model.BaseActivity;
import ssyx.MiShang.model.LoadingIndicator;
import ssyx.MiShang.model.MSActivity;
import ssyx.MiShang.widget.Puzzle;
import ssyx.MiShang.widget.PuzzleView;

public class ClassDetail extends BaseActivity implements LoadingIndicator{
	// Data
	public static final class extra {
		/**
		 * Intent extra key holding the int category id that passData reads.
		 */
		public static final String CATE_ID = "category";
	}

	// views
	private ArrayAdapter<String> mAdp;
	private Spinner spinner;
	private TextView Txt_Title;
	private PuzzleView sv;
	private ProgressBar loadIndicator;
	
	// uiUtils
	private int screenWidth;
	private Puzzle puzzle; // 保存长按的 view
	
	/**
	 * spinner 的分类对应滑块选项
	 */
	private String[] classes;
	
	/**
	 * 对应分类的标题
	 */
	private String[] slugs;
	
	/**
	 * 分类图片的地址s
	 * <br>默认分类图片地址
	 */
	private String url = "class_pins/";
	
	/**
	 * 标题对应分类
	 */
	private int category_id;
	
	/**
	 * 标题对应分类
	 */
	private String slug;
	
	@Override
	public void setContent() {
		setContentView(R.layout.class_detail);
		// The display width is kept here and handed to the PuzzleView through setWidthSpec in
		// init.
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
	}

	@Override
	public void passData() {
		// Fetch Data
		classes = getResources().getStringArray(R.array.class_list);
		slugs = getResources().getStringArray(R.array.slugs);
		// A missing extra gives 0, which init then treats as an index into slugs like any other
		// ordinary category id.
		category_id = getIntent().getIntExtra(extra.CATE_ID, 0);
	}

	@Override
	public void findViews() {
		Txt_Title = (TextView) findViewById(R.id.class_detail_txt);
		spinner = (Spinner) findViewById(R.id.class_spinner);
		loadIndicator = getLoadingIndicator();
		sv = (PuzzleView) findViewById(R.id.hotpuzzle);
	}

	@Override
	public void setListeners() {
		// button
		setBackButton(R.id.btn_back_class);
		
		// 为整个顶部添加 OnClickListner
		findViewById(R.id.headsp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping anywhere on the header opens the spinner's drop-down as if the spinner
				// itself had been pressed.
				spinner.performClick();
			}
		});
		
		// PuzzleView - spinner
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// classes and slugs are read as parallel arrays: spinner position n selects
				// slugs[n], so the two resources must list the same categories in the same order.
				sv.putPostParam("slug", slugs[position]);
				sv.refresh();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}
	
	@Override
	public void init() {
		// 17 and 18 are not looked up in slugs; both send slug "all" and differ only in path,
		// hotpins/ versus class_pins/. Any other id indexes slugs, and an id at or past its end
		// leaves slug null and url at its default.
		switch (category_id) {
			case 17: //popular
				slug = "all";
				url = "hotpins/";
				Txt_Title.setText("热门图片");
				MobclickAgent.onEvent(this, "Class Select", "Hot");
				break;
			case 18: //newest
				slug = "all";
				url = "class_pins/";
				Txt_Title.setText("最新图片");
				MobclickAgent.onEvent(this, "Class Select", "Newest");
				break;
			default: // 分类
				if (category_id < slugs.length) {
					slug = slugs[category_id];
					url = "class_pins/";
					Txt_Title.setText("分类");
					// Upper-cases the first character of the slug for the analytics tag, e.g.
					// "abc" becomes "Abc".
					String tag = slug.replaceAll("^.", slug.substring(0,1).toUpperCase());
					MobclickAgent.onEvent(this, "Class Select", tag);
				}
		}
		
		// spinner
		mAdp = new ArrayAdapter<String>(
				this,
				R.layout.my_spinner,
				classes);
		mAdp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(mAdp);

		// Puzzle View init
		sv.setWidthSpec(screenWidth);
		sv.setUrl(url);
		sv.putPostParam("slug", slug);
		sv.init();
		sv.setLoadingEffect(new LoadingEffect() {
			@Override
			public void isLoading() {
				toggleLoadingIndicator(true);
			}
			@Override
			public void finishLoading() {
				toggleLoadingIndicator(false);
			}
		});
		
		// long click event
		sv.setLongClick(new PuzzleView.LongClickEvent() {
			@Override
			public void longClick(Puzzle p) {
				puzzle = p; // 要将 p 转换为全局的，window manager 加载完执行 dialog onCreate 不晚于长按事件
				// OPERATION_DIALOG must match the case in onCreateDialog. showDialog reuses the
				// dialog built for an id, so the item listener reads the field puzzle at click
				// time, not at build time.
				showDialog(OPERATION_DIALOG);
			}
		});
		
		// Only an id inside slugs moves the spinner here; its selection listener then posts
		// slugs[category_id] and refreshes the view.
		if (category_id < slugs.length) 
			spinner.setSelection(category_id);
	}

	// RePin
	private void toRepin() {
		Intent intent = new Intent(this, Repin.class);
		// puzzle holds the most recent long-pressed pin; its tag is sent as the pin id and its img
		// field as the image.
		intent.putExtra("pin_id", puzzle.getTag().toString());
		intent.putExtra("img", puzzle.img);
		mStartActivity(intent, MSActivity.AnimType.zoom);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id) {
			case OPERATION_DIALOG:
				// Only OPERATION_DIALOG gets a title and items; any other id returns an empty
				// dialog from the bare builder. Item 0 opens Repin and other items do nothing.
				builder
				.setTitle(R.string.operation_title)
				.setItems(R.array.puzzle_option, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0: toRepin(); break;
							default:
						}
					}
				});
		}
		return builder.create();
	}

	@Override
	public ProgressBar getLoadingIndicator() {
		// Looks the bar up on every call; findViews keeps the result in loadIndicator, which
		// toggleLoadingIndicator uses.
		return (ProgressBar)findViewById(R.id.loadingIndicator);
	}

	@Override
	public void toggleLoadingIndicator(boolean show) {
		// INVISIBLE rather than GONE keeps the bar's space in the layout, so hiding it does not
		// shift the header.
		if (show)
			loadIndicator.setVisibility(View.VISIBLE);
		else
			loadIndicator.setVisibility(View.INVISIBLE);
	}
}
