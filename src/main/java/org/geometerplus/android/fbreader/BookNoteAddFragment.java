/*
 * Bottom-styled dialog for entering the text of a BookNote given to its constructor. When opened,
 * the input gets focus and the soft keyboard is requested, and a length filter updates the counter
 * text under the field. Save trims the input only to test for emptiness. Empty input shows a toast
 * and keeps the dialog open. Otherwise it stores the text, calls save on the note and dismisses.
 */
package org.geometerplus.android.fbreader;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardefen.platform.utils.SvoToast;
import com.gardefen.reader.R;
import com.gardefen.shop.common.EditTextLengthFilter;

import org.geometerplus.fbreader.library.BookNote;

public class BookNoteAddFragment extends DialogFragment {
	private View contentView;
	private EditText note_input;
	private BookNote booknote;

	/** Used when the activity is recreated; the note is not kept, so the dialog closes. */
	public BookNoteAddFragment(){
	}

	public BookNoteAddFragment(BookNote booknote){
		this.booknote = booknote;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The style must be set in onCreate, before the dialog is created.
		setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomDialog);
		if (booknote == null) {
			dismiss();
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.reader_noteedit, container);
		note_input = (EditText)contentView.findViewById(R.id.note_input);
		
		LinearLayout close = (LinearLayout)contentView.findViewById(R.id.LinearLayout_close);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		final TextView tv_tip = (TextView) contentView.findViewById(R.id.txt_tip);
		
		LinearLayout save = (LinearLayout)contentView.findViewById(R.id.LinearLayout_save);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String inputStr = note_input.getText().toString().trim();
				if("".equals(inputStr)){
					SvoToast.showHint(getActivity(), "笔记不能为空", 3);
					return;
				}
				
				// Stores the untrimmed text; the trim above only decides whether the note is
				// empty.
				booknote.setNoteText(note_input.getText().toString());
				booknote.save();
				
				dismiss();
				
			}
		});
		tv_tip.setText( "0/" + 250);
		note_input.setFocusable(true);
		note_input.setFocusableInTouchMode(true);
		note_input.requestFocus();
		// The tip view and an over-length message are passed to EditTextLengthFilter together with
		// the limit of 500.
		note_input.setFilters(new InputFilter[] { new EditTextLengthFilter(getActivity(), 500, tv_tip,"文字超过最大长度")});

		// Asks for the keyboard to stay visible and for the dialog to resize above it instead of
		// being covered.
		getDialog().getWindow().setSoftInputMode(  
		            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |  
		            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); 
		autoFocus();
        
		return contentView;
	}

	private void autoFocus(){
		InputMethodManager inputMethodManager = (InputMethodManager) (getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)); //获取InputMethodManager对象
	    // toggleSoftInput flips the keyboard's current state, so the result depends on whether it
	    // is already showing.
	    inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);  //切换软键盘的显示状态
	}

	public interface DismissListener {
		public void onDismissComplete(boolean dismissComplete);
	}
}
