/*
 * Base for screens that share a post, covering the comment box with a 140-character counter,
 * dialogs that insert "@name" or a price, and a board spinner whose last entry creates a new
 * board. loadBoards starts a GetBoards thread that reads the board lists from CacheManager. That
 * thread posts to Handler h, and only h touches the spinner and the loading dialog. Board creation
 * goes through InteractManager, and this activity receives the reply as the ConnectInfoDealer. The
 * chosen board id is saved under "LastBoardId" so the next visit can preselect it. h is created in
 * init, so loadBoards must not run before init.
 */
package ssyx.MiShang.model;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ssyx.MiShang.R;
import ssyx.MiShang.common.CacheManager;
import ssyx.MiShang.common.InteractManager;
import ssyx.MiShang.common.SPHelper;
import ssyx.MiShang.net.BaseConnectTaskManager;
import ssyx.MiShang.util.Verify;

/**
 * 基类，封装分享信息所需要的基本功能（板块选择操作和上传操作）
 * 
 */
public abstract class BasePubActivity extends BaseActivity implements AdapterView.OnItemSelectedListener,
        BaseConnectTaskManager.ConnectInfoDealer
{
    protected EditText editArea;
    protected Bitmap img;
    protected ImageView preImage; //预览图片
    protected ImageButton btn_at;
    protected ImageButton btn_price;
    protected TextView txt_counts;
    /**
     * Board the post goes to; it is set by a spinner selection, by the preset in GetBoards, or by
     * success after a board is created.
     */
    protected String boardId;
    protected InteractManager interactManager;
    protected Spinner boardSpinner;
    protected Button btn_addBoard;
    /**
     * Name typed in EDIT_DIALOG, kept so success can cache it together with the id the server
     * returns.
     */
    protected String newBoardName;
    protected ArrayAdapter<String> myadapter;
    /**
     * Runs UI work posted from other code: what 0 closes the loading dialog, 1 attaches the board
     * adapter and 2 refreshes the spinner after a board is created.
     */
    protected Handler h;
    /**
     * Spinner labels, parallel to boardIdList but with one extra trailing "create board" entry, so
     * index i names the same board in both lists for every i below boardIdList.size().
     */
    protected ArrayList<String> boardlist;
    protected ArrayList<String> boardIdList;
    protected CacheManager cacheManager;
    protected SPHelper spHelper;
    /**
     * Spinner index of the board saved last time; it stays 0, the first entry, when no saved id
     * matches.
     */
    protected int lastBoardId_key = 0;
    protected String lastBoardId;
    protected String pin_id;
    


    protected abstract void submit();

    protected abstract void initExtra();

    protected abstract void setExtraListeners();

    protected abstract void passImage();

    protected abstract void findExtraViews();

    @Override
    public void findViews()
    {
        // 获取Layout中的控件对象
        editArea = (EditText) findViewById(R.id.comments);
        txt_counts = (TextView) findViewById(R.id.countsNum);
        btn_at = (ImageButton) findViewById(R.id.btn_at);
        btn_price = (ImageButton) findViewById(R.id.btn_price);
        btn_addBoard = (Button) findViewById(R.id.addboard);
        boardSpinner = (Spinner) findViewById(R.id.mypinner);     
        preImage = (ImageView) findViewById(R.id.imgpreview);
        
		findExtraViews();
    }

    @Override
    public void passData()
    {
    	// spHelper must exist before onItemSelected stores a choice, and lastBoardId must be read
    	// before GetBoards searches for it.
    	spHelper = new SPHelper(this);
		lastBoardId = spHelper.get("LastBoardId", "");
		cacheManager = new CacheManager(this);
		passImage();
    }
    @Override
	public void setListeners() {

		setBackButton(R.id.backward);
		setSubmitButton(R.id.btn_ok);
		boardSpinner.setPromptId(R.string.select_board_prompt);
		boardSpinner.setOnItemSelectedListener(this);

		this.editArea
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						// The cursor goes to the trimmed length, so for "ab  " it lands at 2,
						// before the trailing spaces.
						editArea.setSelection(editArea.getText().toString()
								.trim().length());// 获取焦点时光标定位到末尾
					}

				});

		this.editArea.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				int num = s.length();
				
				// The text is not cut at 140 characters; past that the counter turns red and a
				// toast shows on every change, e.g. 141 characters shows "141/140".
				if (num <= 140) {
					txt_counts.setTextColor(getResources().getColor(R.color.limit_num));
					txt_counts.setText(num + "/140");
				}
				// 超过140字时字数计数变红
				else {
					txt_counts.setTextColor(Color.RED);
					txt_counts.setText(num + "/140");
					showToast(R.string.over_num_limit);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) { }
			
			@Override
			public void afterTextChanged(Editable s) { }

		});

		btn_at.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showDialog(AT_DIALOG);
			}
		});

		btn_price.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(PRICE_DIALOG);
			}

		});
		
					
		btn_addBoard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(EDIT_DIALOG);
			}

		});
		setExtraListeners();
	}
    @Override
	public void init() {

		// Created on the UI thread here, so messages sent from GetBoards run their spinner and
		// dialog calls on that thread.
		h = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					mDismissDialog(LOADING_DIALOG);
					break;
				case 1:
					myadapter
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					boardSpinner.setAdapter(myadapter);
					// Preselects the index that GetBoards found for the saved board id.
					boardSpinner.setSelection(lastBoardId_key);
					break;
				case 2:
					myadapter.notifyDataSetChanged();
					// After a board is created, the spinner goes back to the first entry and the
					// new adapter data is shown.
					boardSpinner.setSelection(0);
					Toast.makeText(getApplicationContext(), R.string.create_board_success, Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
		initExtra();
	}
    //绑定提交按钮
	protected void setSubmitButton(int resId)
	{
		View submitBtn = findViewById(resId);
		submitBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				submit();
			}
		});
	}
	
    /**
     * 创建板块
     * 
     * @param board_name
     */
    private void createBoard(String board_name)
    {
        // An empty name moves the spinner back to the first entry so the "create board" entry does
        // not stay selected.
        if (Verify.isEmptyString(board_name))
        {
            showToast(R.string.empty_board_name_alert);
            boardSpinner.setSelection(0, true);
        }
        else
        {
            // Created on first use and reused for later board creations.
            if (interactManager == null)
            {
                interactManager = new InteractManager(this);
            }
            // The reply arrives through success, fail or networkError on this activity.
            interactManager.createBoard(board_name, this);
        }
    }

    // 当板块列表下拉 位置发生改变时：
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        sendLabelEvent("boardSpinner");
        // The last position is the "create board" entry: with 3 boards, boardlist has 4 items,
        // position 3 opens the name dialog and positions 0 to 2 map to boardIdList.
        if (position == boardlist.size() - 1)
        {
            showDialog(EDIT_DIALOG);
        }
        else
        {
            boardId = boardIdList.get(position);
            spHelper.store("LastBoardId", boardId);
        }
    }

    // 当板块列表下拉未改变
    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        // A single entry means no boards exist yet, only "create board".
        if (boardlist.size() == 1)
        {
            showDialog(EDIT_DIALOG);
        }

    }

    @Override
    public boolean prepareProgressDialog(int id)
    {
        // Returning false means the message is set only when the loading dialog is first built.
        if (id == LOADING_DIALOG)
        {
            setProgressDialogMessage(LOADING_DIALOG, R.string.fetching_board_list);
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Android builds a dialog once per id through showDialog and reuses it, so each dialog
        // keeps its own input box and any text left in it.
        final EditText input = new EditText(this);
        switch (id)
        {
        case AT_DIALOG:
        {
            builder.setTitle(R.string.at_dialog_title)
            .setView(input)
            		.setPositiveButton(R.string.dialog_positive,new DialogInterface.OnClickListener()
                    		{
                            public void onClick(DialogInterface dialog, int which) 
                            {
                            	// Appends a mention and a space, e.g. "hi" plus "amy" gives
                            	// "hi@amy ", then moves the cursor to the end.
                            	editArea.setText(editArea.getText()+"@"+ input.getText()+ " ");//将值传入编辑文本框
                            	//将焦点置于编辑文本框最后字符
                            	editArea.setSelection(editArea.getText().toString().length());                       
                            }
                                }
                                )
                                .setNegativeButton(R.string.dialog_nagtive, null);
            dialog = builder.create();
            break;
        }
        case PRICE_DIALOG:
        {
        	builder.setTitle(R.string.price_dialog_title)
            .setView(input)
            .setPositiveButton(R.string.dialog_positive,new DialogInterface.OnClickListener()
            		{
                    public void onClick(DialogInterface dialog, int which) 
                    {
                    	// Same as the mention, but with the ￥ sign, e.g. "12" appends "￥12 ".
                    	editArea.setText(editArea.getText()+"￥"+ input.getText()+ " ");//将值传入编辑文本框
                    	//将焦点置于编辑文本框最后字符
                    	editArea.setSelection(editArea.getText().toString().length());     
                    }
                        }
                        )
                        .setNegativeButton(R.string.dialog_nagtive, null);
            dialog = builder.create();
            break;
        }
        case EDIT_DIALOG:
        {
             builder.setTitle(R.string.input_board_name)
                    .setView(input)
                    .setPositiveButton(R.string.dialog_positive,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    newBoardName = input.getText().toString();
                                    createBoard(input.getText().toString());
                                }
                            })
                    .setNegativeButton(R.string.dialog_nagtive, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1)
                        {
                            // Cancelling moves the spinner off the "create board" entry back to
                            // the first board.
                            boardSpinner.setSelection(0, true);
                        }
                    });
            dialog = builder.create();
            break;
        }
        default:
            break;
        }
        return dialog;
    }

    protected class GetBoards extends Thread
    {
        @Override
        public void run()
        {
            try
            {
            	
                // getBoardList can throw IOException, which is why this runs on its own thread
                // rather than the UI thread.
                cacheManager.getBoardList();
                boardlist = cacheManager.boardlist;
                boardIdList = cacheManager.boardIdList;
                
                // 找出上次所选板块在spinner中的索引位置
                for (int i=0;i<boardIdList.size();i++ )
                {
                	if(boardIdList.get(i).equals(lastBoardId)){
                		lastBoardId_key = i;
                	}
                }             
                
                // Added after the id search and after the id list is read, so the create entry has
                // no id and maps only to the dialog branch in onItemSelected.
                boardlist.add(getString(R.string.create_board));              
                // Preset so a board is chosen even if the spinner never reports a selection; with
                // no board yet, only "create board" is offered.
                if (!boardIdList.isEmpty()) boardId = boardIdList.get(lastBoardId_key);
                
                // The adapter is built here but attached on the UI thread through message 1.
                myadapter = new ArrayAdapter<String>(BasePubActivity.this,
                        android.R.layout.simple_spinner_item, boardlist);
                h.sendEmptyMessage(1);
            } catch (JSONException e1)
            {
                e1.printStackTrace();
                showToast(R.string.get_board_list_fail);
                cacheManager.clearCache();
            } catch (IOException e1)
            {
                e1.printStackTrace();
                showToast(R.string.network_error);
                cacheManager.clearCache();
            }
            // Sent after both the success and the failure paths, so the loading dialog opened by
            // loadBoards is always closed.
            h.sendEmptyMessage(0);
        }
    }

    protected void loadBoards()
    {
        // Shown before the thread starts so the thread's closing message 0 has a dialog to
        // dismiss.
        mShowDialog(LOADING_DIALOG);
        (new GetBoards()).start();
    }

    @Override
    public void networkError()
    {
        showToast(R.string.network_error);

    }

    @Override
    public void fail(String msg)
    {
        if (msg != null)
        {
            showToast(msg);
        }
    }

    @Override
    public void finallyDo()
    {

    }

    @Override
    public void success(String msg)
    {
        try
        {
            // Expects a reply such as {"board_id": ...}; a missing key or bad JSON lands in the
            // catch and is reported through fail.
            boardId = new JSONObject(msg).getString("board_id").toString();
            spHelper.store("LastBoardId", boardId);
            cacheManager.addNewBoard(newBoardName, boardId);
            // The new board is saved as the last choice before the spinner refresh is posted.
            h.sendEmptyMessage(2);
        } catch (JSONException e)
        {
            fail(getString(R.string.json_error_task));
            e.printStackTrace();
        }
    }

    public void defaultMsg(String msg)
    {
        showToast(msg);
    }
}
