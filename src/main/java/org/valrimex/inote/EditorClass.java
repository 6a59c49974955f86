/*
 * Runs the editing pane for a single note inside the NoteList activity. It binds the header, body
 * editor, checklist list and task-property views of a supplied layout. setAttributes binds a note
 * and its folder, and setText loads a title and body as either plain/HTML text or a checklist.
 * Watchers and listeners then mark the note dirty through setDataChanged, and getText, getExtras
 * and getObject read the edited state back for saving. Task dates, importance, visibility,
 * reminder and recurrence live in the tags of their views until getExtras copies them into the
 * note. The static dataLoading flag is held true during programmatic loads so that the change
 * flags stay untouched.
 */
package org.valrimex.inote;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.method.ArrowKeyMovementMethod;
import android.text.style.ClickableSpan;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.valrimex.library.HtmlTools;
import org.valrimex.library.LinedEditText;
import org.valrimex.library.Linkify;
import org.valrimex.library.LogClass;
import org.valrimex.library.PreferenceWrapper;
import org.valrimex.library.Serializer;
import org.valrimex.library.SmartEditText;
import org.valrimex.library.StringClass;
import org.valrimex.library.SwipeDismissList;
import org.valrimex.library.SynchronizedScrollView;
import org.valrimex.library.TouchListView;
import org.valrimex.library.UndoRedoHelper;

/**
 * One instance exists per editor view; contextItemSelected reaches the other instances through
 * mActivity.fragments to apply shared text settings.
 */
public class EditorClass {
	private SharedPreferences settings;
	/**
	 * Rebuilt around description at the end of every setAttributes call; it is null until then, so
	 * the undo and redo buttons check for null.
	 */
	public UndoRedoHelper undoredo;
	/**
	 * Marks the note dirty on any body edit; both setters it calls do nothing while dataLoading is
	 * true, so bodies loaded by setText are not counted as edits.
	 */
	private TextWatcher textWatcher;

	private String mCalendar; //folder name
	private AccountObject mCalObj; //folder object
	private int mColor;
	/**
	 * Set in setAttributes to the same list object as mNote.tags, or null without a note;
	 * updateHeader renders it and the tag dialog receives it.
	 */
	public ArrayList<String> mTags;
	public ItemObject mNote;

	private LinearLayout mainContainer;
	private TouchListView listview;
	private View emptyview;
	private SynchronizedScrollView scroller;
	private RelativeLayout floating_bar;
	/**
	 * True only while the floating bar is shown because text is selected; it is used only when
	 * show_edit_bar is false.
	 */
	private boolean selectionBarVisible;
	private boolean show_edit_bar;
	public LinedEditText description;
	private ImageView bold_button;
	private ImageView italic_button;
	private ImageView bullet_button;
	private ImageView underline_button;
	private ImageView undo_button;
	private ImageView redo_button;
	private ImageView color_button;
	private ImageView stamp_button;
	private ListAdapter mAdapter;

	/**
	 * Saved by onPause and setDescTestInternal, and put back by onResume and setDescTestInternal.
	 */
	private int cursorPosition;
	/**
	 * The selection is captured when the colour or stamp button is pressed, because the colour
	 * dialog can move focus; setPickColorSelected restores it before colouring.
	 */
	private int text_select_start;
	private int text_select_end;
	/**
	 * Sum of the title and body hash codes from the last setText call that went through. It starts
	 * at -1 so that a first load is not skipped.
	 */
	private int textHash = -1;

	/**
	 * Whether the note has unsaved edits; backPressed uses it to choose between prompting, saving
	 * or letting the activity close the editor.
	 */
	private boolean dataChanged = false;
	/**
	 * Set only by body edits and formatting; isTextUpdated reads it.
	 */
	private boolean textChanged = false;
	private boolean isCheckList = false;
	public boolean isEdit = true;
	/**
	 * Static, so it is shared by every EditorClass instance: while any instance is loading,
	 * setDataChanged and setTextChanged return early in all of them. It starts true, so nothing is
	 * marked dirty before the first load finishes.
	 */
	private static boolean dataLoading = true;
	private boolean isTaskItem = false;
	private boolean isComplete = false;
	private String noteTitle;
	private SwipeDismissList swipeList;

	/**
	 * Items removed by swipe since the last undo or discard, in removal order; the Undoable
	 * replays them backwards.
	 */
	public ArrayList<CheckListBackup> checklist_backup = new ArrayList<>();

	/**
	 * -1 means no stored choice, and setTextViewParams then leaves the text size alone; 0 to 4 map
	 * to 12, 14, 16, 18 and 20 sp.
	 */
	private int fontsize = -1;
	public boolean horizontallyScrolling = false;
	/**
	 * -1 means no stored choice; 0, 1 and 2 map to the default, serif and monospace typefaces.
	 */
	private int font = -1;

	/**
	 * The original colours of task_due, captured on the first updateDates call and used again
	 * whenever a date is not overdue.
	 */
	private ColorStateList oldColors = null;

	private CheckList checkList;

	private View tasksView;
	private View top_divider;
	private View bottom_divider;
	private View lasttask_divider;

	public boolean bypass_activity_events = false; //prevents change editor states after open contacts
	
	public NoteList mActivity;

	//header view
	private RelativeLayout header;
	private TextView body_truncated;
	private LinedEditText title;
	private View folderContainer;
	private LinearLayout labels;
	private TextView tag;
	private View tagContainer;
	private ImageView tag_icon;
	private TextView folderObj;
	private ImageView folder_icon;
	private ImageView invite_icon;
	private EditText invite;
	private View checkListContainer;
	private TextView checkListObj;
	private ImageView checklist_icon;
	private ImageView extras;
	private View flagContainer;
	private ImageView flag_icon;
	private EditText flag;
	private TextView stamp;
	public TextView task_start;
	private TextView task_importance;
	public TextView task_due;
	private ImageView task_due_icon;
	private ImageView task_importance_icon;
	private TextView task_private;
	private ImageView task_visibility_icon;
	private ImageView task_repetition_icon;
	private TextView task_repetition;
	private LinearLayout task_reminder_box;
	private TextView task_reminder;
	private ImageView task_reminder_icon;
	private TextView task_reminder_date;
	private TextView task_reminder_time;
	private LinearLayout task_completed_container;
	private TextView task_completed_on_time;
	private ImageView task_completed_icon;
	private TextView task_completed;
	private View.OnClickListener categoryListener;
	private TextView task_completed_on;

	/**
	 * True while the header shows its extra rows; expandHeader derives every visibility in the
	 * pane from it.
	 */
	private boolean header_expanded = false;


	/**
	 * Looks up every view by id in mainView and wires its listeners. The selection listener refers
	 * to header, which is assigned further down; that is fine because the listener only runs on
	 * later selection changes.
	 */
	public EditorClass(View mainView, NoteList activity) {
		mActivity = activity;

		settings = PreferenceWrapper.getDefaultSharedPreferences(mActivity);

		textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The check skips setDataChanged on every keystroke once the note is already
				// dirty, avoiding a menu refresh per character.
				if (!dataChanged)
					setDataChanged(true);
				setTextChanged(true);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};

		mainContainer = (LinearLayout) mainView.findViewById(R.id.main_container);
		listview = (TouchListView)mainView.findViewById(R.id.listview); //checklist
		emptyview = mainView.findViewById(R.id.emptyview);
		listview.setEmptyView(emptyview);
		scroller = (SynchronizedScrollView)mainView.findViewById(R.id.scroller);

		emptyview.setVisibility(View.GONE);

		floating_bar = (RelativeLayout) mainView.findViewById(R.id.floating_bar);
		show_edit_bar = mActivity.show_edit_bar;
		// With a permanent edit bar the bar is always visible; otherwise the selection listener
		// shows it only while text is selected.
		if (show_edit_bar) {
			floating_bar.setVisibility(View.VISIBLE);
			scroller.setFadingEdge(false, true);
		}

		description = (LinedEditText) mainView.findViewById(R.id.note);
		description.addTextChangedListener(textWatcher);
		// set character limit
		if (mActivity.truncate_edittext)
			description.setMaxTextSize (10*1024);

		SmartEditText.SelectionListener selectListener = new SmartEditText.SelectionListener() {
			@Override
			public void onChange(View view, int start, int end) {
				// Without a permanent bar, the formatting bar takes the header's place while a
				// range is selected. For example, selecting offsets 5..12 shows the bar, and
				// tapping to place the cursor at 12 (start equals end) hides it and brings the
				// header back. The flag stops repeated visibility changes.
				if (!show_edit_bar) {
					if (start != end) {
						// text selected
						if (!selectionBarVisible) {
							selectionBarVisible = true;
							floating_bar.setVisibility(View.VISIBLE);
							header.setVisibility(View.GONE);
						}
					} else {
						// no text selected or deselect text
						if (selectionBarVisible) {
							selectionBarVisible = false;
							floating_bar.setVisibility(View.GONE);
							header.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		};
		description.setSelectionListener(selectListener);
		
		// One listener serves all four format buttons, choosing the action by view identity. Both
		// flags are always set afterwards, even if the format call did not change anything.
		View.OnClickListener formatListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (view == bold_button) {
					description.setBold();
				}
				if (view == italic_button) {
					description.setItalic();
				}
				if (view == underline_button) {
					description.setUnderline();
				}
				if (view == bullet_button) {
					description.setBullets();
				}

				setDataChanged(true);
				setTextChanged(true);
			}
		};

		bold_button = (ImageView) mainView.findViewById(R.id.bold_button);
		bold_button.setOnClickListener(formatListener);
		italic_button = (ImageView) mainView.findViewById(R.id.italic_button);
		italic_button.setOnClickListener(formatListener);
		bullet_button = (ImageView) mainView.findViewById(R.id.bullet_button);
		bullet_button.setOnClickListener(formatListener);
		underline_button = (ImageView) mainView.findViewById(R.id.underline_button);
		underline_button.setOnClickListener(formatListener);
		undo_button = (ImageView) mainView.findViewById(R.id.undo_button);
		undo_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (undoredo != null)
					undoredo.undo();
			}
		});
		redo_button = (ImageView) mainView.findViewById(R.id.redo_button);
		redo_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (undoredo != null)
					undoredo.redo();
			}
		});
		// The selection is read here, before the picker opens, because setPickColorSelected needs
		// the range the user had.
		color_button = (ImageView) mainView.findViewById(R.id.color_button);
		color_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				text_select_start = description.getSelectionStart();
				text_select_end = description.getSelectionEnd();
				handleClickPickColor(view);
			}
		});
		stamp_button = (ImageView) mainView.findViewById(R.id.stamp_button);
		stamp_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Setting end equal to start makes the replace insert without deleting any text;
				// min/max guard against a reversed selection. No explicit setDataChanged is needed
				// because the replace fires textWatcher. Example: cursor at 10 with a 16-character
				// stamp leaves the cursor at 26.
				text_select_start = description.getSelectionStart();
				text_select_end = text_select_start;
				Date now = Calendar.getInstance().getTime();
				String stamp = android.text.format.DateFormat.format(mActivity.getResources().getString(R.string.dateformat_date), now).toString()
						+ " " + DateFormat.getTimeFormat(mActivity).format(now).toString();

				description.getText().replace(Math.min(text_select_start, text_select_end), Math.max(text_select_start, text_select_end), stamp, 0, stamp.length());
				text_select_start += stamp.length();
				description.setSelection(text_select_start, text_select_start);
			}
		});

		View.OnClickListener headerClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// The header only toggles once a note is bound.
				if (mNote != null) {
					expandHeader(!header_expanded);
				}
			}
		};

		header = (RelativeLayout)mainView.findViewById(R.id.header);
		header.setOnClickListener(headerClickListener);

		body_truncated = (TextView)mainView.findViewById(R.id.body_truncated);
		body_truncated.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Shows the note's stored description in full, as opposed to the editor's text,
				// which may be capped when truncate_edittext is set. HTML notes are rendered
				// first. Linkify failing to load only logs.
				if (mNote != null) {
					AlertDialog.Builder b = new AlertDialog.Builder(mActivity);

					LayoutInflater inflater = mActivity.getLayoutInflater();
					View view_dialog = inflater.inflate(R.layout.item_full_truncated_body, null);
					final TextView view_item = (TextView)view_dialog.findViewById(R.id.textview);
					view_item.setText(mNote.is_html ? HtmlTools.fromHtml(mNote.description) : mNote.description);
					if (description.getLinkify()) {
						try {
							Linkify.addLinks(view_item, 15);
						}
						catch (NoClassDefFoundError e) {
							LogClass.d(getClass(), "", e);
						}
					}

					b.setView(view_dialog);
					b.show();
				}
			}
		});
		stamp = (TextView)mainView.findViewById(R.id.stamp);

		//------- extras -----------
		tasksView = mainView.findViewById(R.id.tasks_view);

		top_divider = mainView.findViewById(R.id.top_divider);
		bottom_divider = mainView.findViewById(R.id.bottom_divider);
		lasttask_divider = mainView.findViewById(R.id.lasttask_divider);

		extras = (ImageView)mainView.findViewById(R.id.extras);

		title = (LinedEditText)mainView.findViewById(R.id.title);

		// Compares against noteTitle so that only real title changes count. dataChanged is reset
		// to false first because setDataChanged acts only when the value changes; this way an
		// already dirty note still refreshes its action mode and menu.
		TextWatcher titleWatcher = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				if (mNote == null)
					return;
				if (dataLoading)
					return;
				String t = s.toString();
				if (!t.equals(noteTitle)) {
					noteTitle = t;
					dataChanged = false; //needed to force update
					setDataChanged(true);
				}
			};
		};
		title.addTextChangedListener(titleWatcher);
		// Enter in the title moves focus to the body instead of adding a line; returning true
		// consumes the key.
		title.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					description.requestFocus();
					return true;
				}
				return false;
			}
		});
		// Must run after title is assigned, because setTextViewParams also applies the wrap
		// setting to the title.
		setTextViewParams(true);

		checkListContainer = mainView.findViewById(R.id.checklist_container);
		checkListObj = (TextView)mainView.findViewById(R.id.checklist);
		// For a note that is not a checklist, an empty body converts at once. Otherwise the user
		// chooses: yes appends the checklist marker after the text, and no puts it before the
		// text. For a note that is already a checklist, the checklist tools popup opens instead.
		View.OnClickListener checklistClickListener = new View.OnClickListener() {
			public void onClick(View view) {
				if (mNote == null)
					return;

				if (!isCheckList) {
					String text = getText().text.trim();
					if (text == null || text.length() <= 0) {
						toggleCheckList(true);
						return;
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setTitle(mActivity.getString(R.string.checklist_text_tocheck_title));
					builder.setMessage(mActivity.getResources().getString(R.string.checklist_text_tocheck_desc));

					builder.setPositiveButton(mActivity.getString(R.string.checklist_text_tocheck_yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int i) {
							toggleCheckList(true);
						}
					});

					builder.setNeutralButton(mActivity.getString(R.string.checklist_text_tocheck_no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int i) {
							toggleCheckList(false);
						}
					});

					builder.setNegativeButton(mActivity.getString(R.string.cancel), null);
					builder.show();
				}
				else {
					mActivity.menuPopup(mActivity, R.menu.item_checklist_popup, R.string.checklist_tools);
				}
			}
		};
		checkListObj.setOnClickListener(checklistClickListener);

		checklist_icon = (ImageView)mainView.findViewById(R.id.checklist_icon);
		checklist_icon.setOnClickListener(checklistClickListener);

		tagContainer = mainView.findViewById(R.id.tag_container);
		tag = (TextView)mainView.findViewById(R.id.tag);

		// The same listener is given to the tag text, the tag icon and every label that
		// updateHeader renders.
		categoryListener = new View.OnClickListener() {
			public void onClick(View view) {
				mActivity.tags.selectTagsDialog(mTags, mActivity, EditorClass.this, null);
			}
		};

		tag.setOnClickListener(categoryListener);

		tag_icon = (ImageView)mainView.findViewById(R.id.tag_icon);
		tag_icon.setOnClickListener(categoryListener);

		folderContainer = mainView.findViewById(R.id.folder_container);
		labels = (LinearLayout)mainView.findViewById(R.id.labels);
		folderObj = (TextView)mainView.findViewById(R.id.folder);

		// Ignored until a note is loaded and the folder map exists. A chosen item without a
		// calendar id does nothing. A chosen id that is not in the map leaves the folder fields as
		// they were, but the refresh below still runs.
		final View.OnClickListener showCalendars = new View.OnClickListener() {
			public void onClick(View view) {
				if (mNote == null)
					return;
				if (dataLoading)
					return;
				if (mActivity == null || mActivity.calhash == null)
					return;
					
				DrawerList.selectFolder(mActivity, R.string.folder, mActivity.calhash, null, new DrawerList.OnSelectFolder() {
					@Override
					public void onSelectItem(DrawerItem item) {
						if (item.calendar_id == null)
							return;

						AccountObject folder = mActivity.calhash.get(item.calendar_id);
						if (folder != null) {
							mCalObj = folder;
							mCalendar = folder.name;
							mColor = folder.color;
							mNote.calendar_id = folder.id;
						}

						// initObject recomputes isTaskItem for the new folder. expandHeader is
						// then called with the unchanged state so that the task rows appear or
						// disappear to match the folder.
						initObject();
						refreshProperties();
						updateHeader();
						expandHeader(header_expanded);
					}
				});
			}
		};
		folderObj.setOnClickListener(showCalendars);

		folder_icon = (ImageView)mainView.findViewById(R.id.folder_icon);
		folder_icon.setOnClickListener(showCalendars);

		// The clicked view travels to the picker as its tag, and the picker reads and writes that
		// view's Date tag. The due icon reuses this listener with task_due as the target.
		final View.OnClickListener datePicker = new View.OnClickListener() {
			public void onClick(View view) {
				DatePickerFragment frag = new DatePickerFragment();
				frag.setTag(view);
				frag.show(mActivity.getSupportFragmentManager(), "datePicker");
			}
		};

		invite_icon = (ImageView)mainView.findViewById(R.id.invite_icon);
		invite_icon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Both flags are set before leaving for the contacts picker so that the activity
				// events fired on return can be skipped through checkBypass. The permission
				// request does not wait for an answer, and the picker is started either way; its
				// result returns to the activity under request code 7.
				mActivity.bypass_activity_events = true;
				bypass_activity_events = true;

				if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
					ActivityCompat.requestPermissions(mActivity, new String[] {Manifest.permission.READ_CONTACTS}, 0);

				try {
					Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
					mActivity.startActivityForResult(intent, 7);
				}
				catch(Exception e) {}
			}
		});

		invite = (EditText)mainView.findViewById(R.id.invite);
		// Attendee edits mark the note dirty unless a load is in progress.
		invite.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				if (mNote == null)
					return;
				if (dataLoading)
					return;
				setDataChanged(true);
			};
		});

		// Lets link spans in the attendee field be tapped while the field stays editable. The
		// touch point is turned into layout coordinates by removing padding and adding scroll; for
		// example x=120 with 16 px left padding and no scroll becomes 104. If a ClickableSpan
		// covers that offset, touch-down selects its text and touch-up fires it. Other touches
		// fall through to normal cursor handling.
		class PeopleMovementMethod extends ArrowKeyMovementMethod {
			public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
					int x = (int) event.getX();
					int y = (int) event.getY();
					x -= widget.getTotalPaddingLeft();
					y -= widget.getTotalPaddingTop();
					x += widget.getScrollX();
					y += widget.getScrollY();
					Layout layout = widget.getLayout();
					int line = layout.getLineForVertical(y);
					int off = layout.getOffsetForHorizontal(line, x);
					ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
					if (link.length != 0) {
						if (action == MotionEvent.ACTION_UP) {
							link[0].onClick(widget);
						} else {
							if (action == MotionEvent.ACTION_DOWN) {
								Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
							}
						}
						return true;
					}
				}
				return super.onTouchEvent(widget, buffer, event);
			}
		}
		invite.setMovementMethod(new PeopleMovementMethod());

		flagContainer = mainView.findViewById(R.id.flag_container);
		flag_icon = (ImageView)mainView.findViewById(R.id.flag_icon);
		// The icon only moves focus into the flag reason field.
		flag_icon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				flag.requestFocus();
			}
		});
		//note flag
		flag = (EditText)mainView.findViewById(R.id.flag);
		// Flag reason edits mark the note dirty unless a load is in progress.
		flag.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				if (mNote == null)
					return;
				if (dataLoading)
					return;
				setDataChanged(true);
			};
		});

		task_completed_on = (TextView)mainView.findViewById(R.id.completed_on);

		task_start = (TextView)mainView.findViewById(R.id.start);
		task_start.setOnClickListener(datePicker);
		if (mActivity.hide_start)
			task_start.setVisibility(View.GONE);
		task_due = (TextView)mainView.findViewById(R.id.due);
		task_due.setOnClickListener(datePicker);
		task_due_icon = (ImageView)mainView.findViewById(R.id.due_icon);
		task_due_icon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				datePicker.onClick(task_due);
			}
		});

		task_completed_container = (LinearLayout)mainView.findViewById(R.id.completed_container);
		task_completed_on = (TextView)mainView.findViewById(R.id.completed_on);
		task_completed_on.setOnClickListener(datePicker);
		task_completed_on_time = (TextView)mainView.findViewById(R.id.completed_on_time);
		// The time picker targets task_completed_on, so the completion date and time are held in
		// one Date tag.
		task_completed_on_time.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				TimePickerFragment frag = new TimePickerFragment();
				frag.setTag(task_completed_on);
				frag.show(mActivity.getSupportFragmentManager(), "timePicker");
			}
		});

		View.OnClickListener markCompletedListener = new View.OnClickListener() {
			public void onClick(View view) {
				setCompleted(!isComplete);
			}
		};
		task_completed_icon = (ImageView)mainView.findViewById(R.id.completed_icon);
		task_completed = (TextView)mainView.findViewById(R.id.completed);
		task_completed.setOnClickListener(markCompletedListener);
		task_completed_icon.setOnClickListener(markCompletedListener);

		//visibility
		View.OnClickListener visibilityClickListener = new View.OnClickListener() {
			// The tag of task_private must already hold an Integer index into
			// task_visibility_list, which refreshProperties sets; that index is the preselected
			// choice, and the picked index is stored back.
			public void onClick(View view) {
				String[] list = mActivity.getResources().getStringArray(R.array.task_visibility_list);

				new AlertDialog.Builder(mActivity)
				.setTitle(R.string.task_visibility)
						.setSingleChoiceItems(
								list,
								(Integer)task_private.getTag(),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										task_private.setTag(which);
										updateTaskVisibility();
										setDataChanged(true);
										dialog.dismiss();
									}
								})
						.create()
						.show();
			}
		};
		task_private = (TextView)mainView.findViewById(R.id.task_private);
		task_visibility_icon = (ImageView)mainView.findViewById(R.id.visibility_icon);
		task_private.setOnClickListener(visibilityClickListener);
		task_visibility_icon.setOnClickListener(visibilityClickListener);

		//importance
		View.OnClickListener taskPriorityListener = new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				String[] list = mActivity.getResources().getStringArray(R.array.task_importance_list);

				new AlertDialog.Builder(mActivity)
						.setTitle(R.string.importance)
						.setSingleChoiceItems(
								list,
								SortClass.switchTaskPriority((Integer)task_importance.getTag()),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										task_importance.setTag(SortClass.switchTaskPriority(which));
										updateTaskPriority();
										setDataChanged(true);
										dialog.dismiss();
									}
								})
						.create()
						.show();
			}
		};
		task_importance = (TextView)mainView.findViewById(R.id.importance);
		task_importance_icon = (ImageView)mainView.findViewById(R.id.importance_icon);
		task_importance_icon.setOnClickListener(taskPriorityListener);
		task_importance.setOnClickListener(taskPriorityListener);

		//repetition
		View.OnClickListener repetitionListener = new View.OnClickListener() {
			public void onClick(View view) {
				processTaskRepetition();
			}
		};
		task_repetition = (TextView)mainView.findViewById(R.id.repetition);
		task_repetition_icon = (ImageView)mainView.findViewById(R.id.repetition_icon);
		task_repetition.setOnClickListener(repetitionListener);
		task_repetition_icon.setOnClickListener(repetitionListener);

		//reminder
		View.OnClickListener reminderListener = new View.OnClickListener() {
			// The Boolean tag of task_reminder is the on/off state. Turning it on gives the note a
			// default reminder if it has none; turning it off clears the date tag, so getExtras
			// later stores no reminder.
			public void onClick(View view) {
				boolean r = (Boolean)task_reminder.getTag();
				r = !r;
				task_reminder_date.setEnabled(r);
				task_reminder_time.setEnabled(r);
				task_reminder.setTag(r);

				if (r)
					setDueReminder();
				else
					task_reminder_date.setTag(null);

				updateTaskReminder();
				updateDates();
				setDataChanged(true);
			}
		};
		task_reminder_box = (LinearLayout)mainView.findViewById(R.id.reminder_box);
		task_reminder = (TextView)mainView.findViewById(R.id.reminder);
		task_reminder_icon = (ImageView)mainView.findViewById(R.id.reminder_icon);
		task_reminder.setOnClickListener(reminderListener);
		task_reminder_icon.setOnClickListener(reminderListener);
		task_reminder_date = (TextView) mainView.findViewById(R.id.reminder_date);
		task_reminder_date.setOnClickListener(datePicker);
		task_reminder_time = (TextView) mainView.findViewById(R.id.reminder_time);
		// Edits the time part of the Date held in task_reminder_date's tag.
		task_reminder_time.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				TimePickerFragment frag = new TimePickerFragment();
				frag.setTag(task_reminder_date);
				frag.show(mActivity.getSupportFragmentManager(), "timePicker");
			}
		});
	}

	/**
	 * Because the note is a checklist at this point, toggleCheckList ignores its argument and
	 * turns the checklist back into plain text.
	 */
	public void checkListToText() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(mActivity.getString(R.string.checklist));
		builder.setMessage(mActivity.getResources().getString(R.string.checklist_remove));

		builder.setPositiveButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int i) {
				toggleCheckList(true);
			}
		});

		builder.setNegativeButton(mActivity.getString(R.string.cancel), null);
		builder.show();
	}

	/**
	 * Ignored while a load is in progress, so programmatic setText calls never count as user
	 * edits.
	 */
	public void setTextChanged(boolean f_textChanged) {
		if (dataLoading)
			return;
		textChanged = f_textChanged;
	}

	/**
	 * Builds new body text and reloads it through setText, which reparses whether the note is a
	 * checklist. A checklist is flattened by getTextNoId. Text gets the marker appended when on is
	 * true and prepended when false; for example "milk\neggs" with on=true becomes
	 * "milk\neggs\n\n[!CheckList!]". Every path sets isChanged, so the reload always happens.
	 */
	private void toggleCheckList(boolean on) {
		boolean isChanged = false;
		boolean oldState = isCheckList;
		TextObject text = getText();
		String new_text = text.text;

		if (oldState) {
			//remove
			new_text = checkList.getTextNoId();
			isChanged = true;
		}
		else {
			if (on) {
				new_text += "\n\n[!CheckList!]";
				isChanged = true;
			}
			else {
				new_text = "[!CheckList!]\n\n" + new_text;
				isChanged = true;
			}
		}

		if (isChanged) {
			setText(noteTitle, new_text, text.is_html, null);

			if (!mActivity.isSearch)
				mActivity.invalidateOptionsMenu();
			setDataChanged(true);
			refreshProperties();
			// A new checklist collapses the header so the list itself is visible.
			if (!oldState)
				header_expanded = false;
			expandHeader(header_expanded);
		}

		// An empty new checklist opens the add-item dialog at once, appending (position -1).
		if (!oldState) {
			if (checkList.getCount() == 0)
				addCheckItem(-1, true);
		}
	}

	/**
	 * Without a folder object the label keeps whatever it showed before.
	 */
	private void displayFolder() {
		if (mCalObj != null) {
			folderObj.setText(mCalObj.name);
		}
	}

	/**
	 * The statistics string receives the item count and then the checked count, e.g. 5 and 2 for
	 * five items with two checked.
	 */
	private void displayCheckListStatus() {
		String text = "";
		if (!isCheckList)
			text = mActivity.getResources().getString(R.string.checklist_add);
		else
			text = String.format(mActivity.getResources().getString(R.string.checklist_stats), checkList.getCount(), checkList.getCheckedCount());

		checkListObj.setText(text);
	}

	/**
	 * Handles back in order: first close checklist multi-select, then collapse an expanded
	 * checklist header, then deal with unsaved edits by prompting (save, cancel, discard) or by
	 * saving directly. Returns true whenever it consumed the press, including when the user
	 * cancels the prompt; false lets the activity go on.
	 */
	public boolean backPressed() {
		if (mCheckListMode != null) {
			mCheckListMode.finish();
			return true;
		}

		if (isCheckList) {
			if (header_expanded) {
				expandHeader(!header_expanded);
				return true;
			}
		}

		if (dataChanged) {
			if (mActivity.prompt_change) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(mActivity.getString(R.string.confirm_change));
				builder.setMessage(mActivity.getResources().getString(R.string.discard_changes));

				builder.setPositiveButton(mActivity.getString(R.string.save), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int i) {
						mActivity.saveItem();
					}
				});

				builder.setNeutralButton(mActivity.getString(R.string.cancel), null);

				builder.setNegativeButton(mActivity.getString(R.string.discard), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int i) {
						mActivity.cancelItem();
					}
				});

				builder.show();
			}
			else
				mActivity.saveItem();

			return true;
		}
		else
			return false;
	}

	/**
	 * Replaces the body as HTML and tries to keep the cursor at its previous end offset. If the
	 * new text is shorter, setSelection throws; the exception is swallowed and the cursor stays
	 * where setHtml left it.
	 */
	public void setDescTestInternal(String text) {
		cursorPosition = description.getSelectionEnd();
		try {
			description.setHtml(text);
			//cursorPosition must be smallest than or equals text size
			description.setSelection(cursorPosition);
		}
		catch (Exception ex) {}
	}

	//linkify - true (enable), false (disable), null (no changes)
	public void setText(String f_title, String text, boolean is_html, Boolean linkify) {
		// The title is stored before the hash check, so it is updated even when the load is
		// skipped. If the title and body give the same hash sum as the last load, nothing is
		// reparsed; e.g. calling setText twice with identical arguments reloads only once.
		noteTitle = f_title;
		if (linkify != null)
			description.setLinkify(linkify);

		int hash = noteTitle != null ? noteTitle.hashCode() : 0;
		hash += text != null ? text.hashCode() : 0;
		if (hash == textHash)
			return;
		updateTextHash(hash);

		// Held true until the end of the load so that the watchers fired by the changes below do
		// not mark the note dirty.
		dataLoading = true;
		boolean blankItem = isBlankItem(text);
		// Whether the note is a checklist is decided from the text as given, before plain text is
		// converted to HTML.
		isCheckList = CheckList.isCheckList(text, is_html);

		if (linkify != null)
			title.setLinkify(linkify);
		title.setPlain(noteTitle);

		// Plain text is converted so that the body always loads through setHtml.
		if (!is_html)
			text = HtmlTools.stringToHTMLString(text);

		// A blank-item marker hides both the checklist and the body.
		if (blankItem) {
			listview.setVisibility(View.GONE);
			scroller.setVisibility(View.GONE);
		}
		else if (!isCheckList) {
			setDescTestInternal(text);

			processTruncated();
		}
		else {
			// CheckList splits the list items from the remaining note text; that text is what the
			// description editor shows.
			checkList = new CheckList(text, true, mActivity.hide_checked, mActivity.check_list_separators);

			setDescTestInternal(checkList.getNote());

			// The adapter and the list listeners are built once per editor; later checklist loads
			// only refresh the data.
			if (mAdapter == null) {
				mAdapter = new ListAdapter(mActivity);
				listview.setDropListener(onDrop);
				int rowHeight = (int)mActivity.getResources().getDimension(R.dimen.checklist_row_height);
				listview.setItemHeightNormal(rowHeight);
				// The expanded row height is twice the normal one, e.g. 48 px becomes 96.
				listview.setItemHeightExpanded(Math.round(rowHeight * 2));

				// A tap toggles the row's selection while multi-select is active; otherwise it
				// opens the edit dialog for that item.
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> a, View v, int index, long id) {
						if (mCheckListMode != null) {
							selectCheckItem(index, true);
							return;
						}

						addCheckItem(index, false);
					}
				});

				listview.setAdapter(mAdapter);
				listview.setDragndropBackgroundColor(mActivity.getResources().getColor(Tools.getResIdFromAttribute(mActivity, R.attr.back_color)));
				listview.setLongClickable(true);
				// A long press starts multi-select with the pressed row checked. Returning false
				// while a mode is already active leaves the press to normal handling.
				listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						if (mCheckListMode != null)
							return false;

						listview.setChoiceMode(TouchListView.CHOICE_MODE_MULTIPLE);
						listview.setItemChecked(position, true);
						mCheckListMode = mActivity.startSupportActionMode(mCheckListActionModeCallback);
						mCheckListMode.invalidate();
						return true;
					}
				});

				// A tap on the grabber is forwarded as an item click during multi-select;
				// otherwise it flips the item's checked state.
				View.OnClickListener grabListener = new View.OnClickListener() {
					public void onClick(View view) {
						CheckViewHolder holder = (CheckViewHolder)view.getTag();
						if (holder == null)
							return;

						if (mCheckListMode != null)
							listview.performItemClick(listview, holder.position, 0);
						else {
							setDataChanged(true);
							holder.object.setChecked(!holder.object.getChecked());
							mAdapter.notifyDataSetChanged();
						}
					}
				};
				listview.setGrabberOnClick(grabListener);
			}
			mAdapter.notifyDataSetChanged();

			// A fresh SwipeDismissList is created on each checklist load. A swiped item is removed
			// and recorded in checklist_backup. With hide_checked, it is toggled and placed in the
			// checked collection, and undo toggles it back.
			SwipeDismissList.OnDismissCallback callback = new SwipeDismissList.OnDismissCallback() {
				public SwipeDismissList.Undoable onDismiss(AbsListView listView, final int position) {
					try {
						final CheckObject item = checkList.list.get(position);
						if (item == null)
							return null;
						setDataChanged(true);

						mAdapter.remove(item);

						//add back to checked list
						if (mActivity.hide_checked) {
							item.toggle();
							checkList.checked.add(item);
						}

						CheckListBackup csb = new CheckListBackup();
						csb.index = position;
						csb.object = item;
						checklist_backup.add(csb);

						// Return an Undoable implementing every method
						return new SwipeDismissList.Undoable(String.format(mActivity.getResources().getString(R.string.note_deleted), item.getTitle())) {
							/**
							 * Method is called when user undoes this deletion
							 */
							public void undo() {
								// Backups are replayed last-first so that every saved index is
								// valid when it is used. Example: [A,B,C,D,E,F], swipe index 2
								// (C), then index 4 (F); undo inserts F at 4, then C at 2, giving
								// the original order again.
								for (int i = checklist_backup.size() - 1; i >= 0; i--) {
									CheckListBackup csb = checklist_backup.get(i);
									//reinsert item to list
									checkList.list.add(csb.index, csb.object);
									if (mActivity.hide_checked) {
										checkList.checked.remove(csb.object);
										//switch back
										csb.object.toggle();
									}
								}
								checklist_backup.clear();
							}

							@Override
							public void discard() {
								checklist_backup.clear();
							}
						};
					} catch (Exception ex) { }
					return null;
				}
			};

			swipeList = new SwipeDismissList(mActivity, listview, callback, null, null, 0);
			// The undo bar hides after a delay of 8 * 1000 = 8000.
			swipeList.setAutoHideDelay(8 * 1000);

			// Swipe-to-delete can be turned off with the _disable_swipe preference.
			swipeList.setEnabled(!settings.getBoolean("_disable_swipe", false));
		}

		dataLoading = false;
	}

	/**
	 * The truncation link is shown only when the body editor reports that it cut the text.
	 */
	private void processTruncated() {
		//after text changed
		body_truncated.setVisibility(description.isTruncated() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Refreshes the checklist and folder labels, and for task items copies mNote.task into the
	 * view tags and labels. Each tag is set before the update call that reads it. A task note
	 * without task properties gets default ones, and mNote must be set whenever isTaskItem is
	 * true.
	 */
	public void refreshProperties() {
		displayCheckListStatus();
		displayFolder();

		if (isTaskItem) {
			if (mNote.task == null)
				mNote.task = mActivity.getNewTaskProperties();

			task_private.setTag(mNote.task.sensitivity);
			updateTaskVisibility();

			task_importance.setTag(mNote.task.importance);
			updateTaskPriority();

			task_start.setTag(mNote.task.start);
			task_due.setTag(mNote.task.due);
			task_reminder_date.setTag(mNote.task.getReminder());
			task_reminder.setTag(mNote.task.getReminder() != null);
			updateTaskReminder();
			task_completed_on.setTag(mNote.task.date_completed);
			isComplete = mNote.task.completed;
			setTaskRepetition(mNote.task.recurrence, null);

			boolean isFlag =  mNote.isFlag();
			flagContainer.setVisibility(isFlag ? View.VISIBLE : View.GONE);
			if (isFlag)
				flag.setText(mNote.extras.flag_reason);

			updateDates();
		}
	}

	/**
	 * Binds a note, or clears it when note is null. An existing note keeps its stored folder; a
	 * new note is moved into the active account and takes its folder name, colour and id.
	 * Afterwards it loads the attendees and task views, focuses the title of a new note in
	 * single-pane layout, may show an HTML preview, collapses the header and resets undo history.
	 */
	public void setAttributes(int color, String calendar, ItemObject note) {
		mNote = note;
		mTags = mNote != null ? mNote.tags : null;
		mCalendar = calendar;
		mColor = color;
		String dtformat = null;

		if (mNote != null) {
			isEdit = mNote.isItemEdit();

			dtformat = Tools.noteTimeToDate(mNote.dtstamp, true, true, mActivity);

			if (!isEdit) {
				AccountObject folder = mActivity.getActiveAccount();
				if (folder != null) {
					mCalObj = folder;
					mCalendar = folder.name;
					mColor = folder.color;
					mNote.calendar_id = folder.id;
				}
			}
			else
				mCalObj = mActivity.getAccountObject(mNote.calendar_id);

			initObject();
		}

		updateHeader();

		//handle title/stamp padding
		if (dtformat == null || dtformat.length() == 0)
			dtformat = "           ";
		stamp.setText(String.format(mActivity.getResources().getString(R.string.updated), dtformat));

		// Loading the attendees and properties is bracketed by dataLoading so that their watchers
		// leave the note clean.
		if (mNote != null) {
			dataLoading = true;
			invite.setText(mNote.attendees);
			processPeopleLinkify();
			refreshProperties();
			dataLoading = false;
		}

		// Only a new note in single-pane layout gets the title focused with the keyboard up.
		if (!isEdit && !mActivity.mDualView)
			setFocus();

		if (isEdit && mActivity.html_preview)
			processHtmlView();

		header_expanded = false;
		expandHeader(false);

		undoredo = new UndoRedoHelper(description);
	}

	//get contact ID by email
	public Long getContactIdByEmail(String syncemail) {
		if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
			ActivityCompat.requestPermissions(mActivity, new String[] {Manifest.permission.READ_CONTACTS}, 0);

		Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, Uri.encode(syncemail));
		ContentResolver cr = mActivity.getContentResolver();
		Cursor cursor = null;
		Long id = null;

		try {
			cursor = cr.query(uri, new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID}, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToNext();
				id = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		if (cursor != null)
			cursor.close();

		return id;
	}

	/**
	 * Links the attendee text, then replaces each link span with one that opens the contact
	 * matched by the linked text. A span whose text matches no contact does nothing when tapped.
	 * Each old span is removed before the new one is set over the same range.
	 */
	private void processPeopleLinkify() {
		try {
			Linkify.addLinks(invite, 15);
		}
		catch (NoClassDefFoundError e) {
			LogClass.d(getClass(), "", e);
		}

		//convert links to contacts
		Editable edit = invite.getText();
		ClickableSpan[] urls = edit.getSpans(0, edit.length(), ClickableSpan.class);
		for (int i = 0; i < urls.length; i++) {
			int start = edit.getSpanStart(urls[i]);
			int end = edit.getSpanEnd(urls[i]);
			final String email = edit.subSequence(start, end).toString();
			ClickableSpan clickable = new ClickableSpan() {
				@Override
				public void onClick(View view) {
					Long contact_id = getContactIdByEmail(email);
					if (contact_id == null)
						return;

					mActivity.bypass_activity_events = true;
					bypass_activity_events = true;

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contact_id)));
					mActivity.startActivity(intent);
				}
			};
			edit.removeSpan(urls[i]);
			edit.setSpan(clickable, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		}
	}

	/**
	 * Shows an HTML note's stored description in a WebView in place of the editor. It does this
	 * only for HTML notes with a non-empty preview and when no WebView exists yet. webView stays
	 * set after the view is removed, so this happens at most once per editor.
	 */
	private void processHtmlView() {
		if (!mNote.is_html)
			return;

		if (mNote.preview == null || mNote.preview.length() == 0)
			return;

		if (webView != null)
			return;

		description.setVisibility(View.GONE);
		body_truncated.setVisibility(View.GONE);

		webView = new WebView(mActivity);
		webView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
		webView.setOnTouchListener(new View.OnTouchListener() {
			// 20 dp in pixels: 20 times the density, e.g. 40 px at density 2.0.
			final float MOVE_THRESHOLD_PX = mActivity.getResources().getDisplayMetrics().density * 20;

			boolean mMoveOccured;
			float mDownPosX;
			float mDownPosY;

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {

					case MotionEvent.ACTION_DOWN:
						mMoveOccured = false;
						mDownPosX = event.getX();
						mDownPosY = event.getY();
						break;

					case MotionEvent.ACTION_MOVE:
						if (Math.abs(event.getX() - mDownPosX) > MOVE_THRESHOLD_PX || Math.abs(event.getY() - mDownPosY) > MOVE_THRESHOLD_PX) {
							mMoveOccured = true;
						}
						break;

					// A release with no movement beyond the threshold counts as a tap: the preview
					// is removed and the editable body comes back, with focus and keyboard applied
					// after layout through post.
					case MotionEvent.ACTION_UP:
						if (!mMoveOccured) {
							mainContainer.removeView(webView);
							description.setVisibility(View.VISIBLE);
							processTruncated();
							description.post(new Runnable() {
								@Override
								public void run() {
									description.requestFocus();
									Tools.toggleSoftKeyboard(description, mActivity, true, false);
								}
							});
						}
						break;
				}

				// Returning false lets the WebView still scroll and handle its own touches.
				return false;
			}
		});

		String html = mNote.description;
		if (ThemeClass.isDark) {
			webView.setBackgroundColor(Color.TRANSPARENT);
			// Masking with 0xffffff drops the alpha byte, so %06X prints six hex digits; e.g.
			// 0xFF202020 becomes 202020.
			html = String.format("<div style='background-color:#%06X;;color:#%06X'>%s</div>", mActivity.getResources().getColor(R.color.black_primary) & 0xffffff, mActivity.getResources().getColor(R.color.note_title_dark) & 0xffffff, html);
		}
		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		mainContainer.addView(webView);
	}


	/**
	 * Non-null while checklist multi-select is active; tap, checkbox, grabber and back handling
	 * all branch on it.
	 */
	private ActionMode mCheckListMode;
	private ActionMode.Callback mCheckListActionModeCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.checklist_actionmode, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// When the last row is deselected, the mode ends by itself.
			int count = getListViewSelectedObjects().size();
			if (count == 0) {
				mode.finish();
				return true;
			}

			menu.findItem(R.id.itemDelete).setVisible(count > 0);
			menu.findItem(R.id.itemInsert).setVisible(count > 0);
			mode.setTitle(String.format(mActivity.getResources().getString(R.string.items_selected), count));
			return true;
		}

		// Returns the checked positions; SparseBooleanArray keeps keys in ascending order, so the
		// list is ascending.
		private ArrayList<Integer> getListViewSelectedObjects() {
			ArrayList<Integer> items = new ArrayList<Integer>();
			SparseBooleanArray checked = listview.getCheckedItemPositions();
			for (int i = 0; i < checked.size(); i++) {
				if ((checked.valueAt(i))) {
					items.add(checked.keyAt(i));
				}
			}
			return items;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			ArrayList<Integer> items = getListViewSelectedObjects();
			if (items.size() == 0)
				return false;

			switch (item.getItemId()) {
				case R.id.itemDelete:
					// Deleting from the highest position down keeps the lower positions valid;
					// e.g. with 1 and 3 selected, 3 is removed first, then 1.
					for (int i = items.size() - 1; i >= 0; i--) {
						deleteItem(items.get(i));
					}
					mode.finish();
					return true;
				case R.id.itemInsert:
					// Opens the add dialog so that the new item is inserted at the first selected
					// position, ahead of that item.
					addCheckItem(items.get(0), true);
					return true;
				default:
					return false;
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// The choice mode is reset in a post so it runs after the list has processed the
			// cleared choices and redrawn.
			mCheckListMode = null;
			listview.clearChoices();
			for (int i = 0; i < listview.getChildCount(); i++)
				listview.getChildAt(i).setActivated(false);
			listview.invalidateViews();
			listview.post(new Runnable() {
				@Override
				public void run() {
					listview.setChoiceMode(TouchListView.CHOICE_MODE_NONE);
				}
			});
		}
	};

	/**
	 * One swiped item and the list index it was removed from, for undo.
	 */
	class CheckListBackup {
		int index;
		CheckObject object;
	}

	/**
	 * The empty view is shown only when asked for and the adapter has no rows; without an adapter
	 * or empty view nothing changes.
	 */
	private void updateListViewEmptyView(boolean set_visible) {
		View emptyView = listview.getEmptyView();
		if (emptyView != null) {
			Adapter adapter = listview.getAdapter();
			if (adapter != null) {
				int count = adapter.getCount();

				set_visible = set_visible && count == 0;
				emptyView.setVisibility(set_visible ? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * Reads checkList.list directly, so list changes appear only after notifyDataSetChanged, which
	 * also updates the empty view.
	 */
	private class ListAdapter extends BaseAdapter {
		ColorStateList oldColors = null;

		public ListAdapter(Context context) {
		}

		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			updateListViewEmptyView(true);
		}

		public void remove(CheckObject object) {
			checkList.list.remove(object);
			notifyDataSetChanged();
		}

		public int getCount() {
			return checkList.list.size();
		}

		public Object getItem(int position) {
			return checkList.list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public int getViewTypeCount() {
			return 2;
		}

		public View getView(int position, View view, ViewGroup parent) {
			CheckObject object = checkList.list.get(position);
			if (object == null)
				return null;

			// A recycled row is reused only if it is the same kind (group or item) as the object;
			// otherwise a matching layout is inflated.
			if (view != null) {
				CheckViewHolder holder = (CheckViewHolder) view.getTag();
				if (holder.group != object.getGroup())
					view = null;
			}

			CheckViewHolder holder;
			if (view == null) {
				LayoutInflater inflater = mActivity.getLayoutInflater();
				view = inflater.inflate(!object.getGroup() ? R.layout.check_list_item : R.layout.check_list_group, null, true);
				holder = new CheckViewHolder();
			} else
				holder = (CheckViewHolder) view.getTag();

			holder.position = position;

			holder.item = (TextView) view.findViewById(R.id.item);
			holder.grab = (ImageView) view.findViewById(R.id.grab);
			holder.grab.setTag(holder);
			holder.checkbox = (CheckBox) view.findViewById(R.id.checkbox);
			if (holder.checkbox != null) {
				final CheckViewHolder f_holder = holder;
				// In multi-select the checkbox flips the row's selection. Otherwise it stores the
				// checked state and restyles the row. With auto-sort, a newly checked item is
				// moved to the end before checked items are sorted to the bottom; with
				// hide_checked, checked items leave the visible list.
				View.OnClickListener checkboxListener = new View.OnClickListener() {
					public void onClick(View view) {
						if (f_holder.object != null) {
							if (mCheckListMode != null) {
								selectCheckItem(f_holder.position, false);
							} else {
								setDataChanged(true);
								f_holder.object.setChecked(f_holder.checkbox.isChecked());
								setEditStyle(f_holder);
								if (mActivity.auto_sort_checked) {
									if (f_holder.checkbox.isChecked())
										checkList.moveToLast(f_holder.position);

									sortToTop();
								}

								if (mActivity.hide_checked) {
									//hide checked items from checked list, refresh list
									checkList.hideChecked(mActivity.auto_sort_checked);
									mAdapter.notifyDataSetChanged();
								}
							}
						}
					}
				};
				holder.checkbox.setOnClickListener(checkboxListener);
			}
			view.setTag(holder);
			holder.object = object;
			holder.group = object.getGroup();

			holder.item.setText(holder.object.getTitle());

			// The static reorder flag controls whether drag grabbers show on every row.
			if (reorder)
				holder.grab.setVisibility(View.VISIBLE);
			else
				holder.grab.setVisibility(View.GONE);

			if (holder.checkbox != null) {
				holder.checkbox.setChecked(object.getChecked());
				setEditStyle(holder);
			}
			return view;
		}

		/**
		 * Checked items get strike-through and gray text. The first checked row's colours are kept
		 * in oldColors and used to restore unchecked rows; until a row has been checked, unchecked
		 * rows keep their own colours.
		 */
		private void setEditStyle(CheckViewHolder holder) {
			if (holder.object.getChecked()) {
				if (oldColors == null)
					oldColors = holder.item.getTextColors();

				holder.item.setPaintFlags(holder.item.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				holder.item.setTextColor(mActivity.getResources().getColor(R.color.gray));
			} else {
				holder.item.setPaintFlags(holder.item.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
				if (oldColors != null)
					holder.item.setTextColor(oldColors);
			}
		}
	}

	private class CheckViewHolder {
		boolean group;
		CheckBox checkbox;
		TextView item;
		ImageView grab;
		CheckObject object;
		int position;
	}

	/**
	 * Moves an item between positions: e.g. from 0 to 2 in [A,B,C,D] removes A to give [B,C,D],
	 * then inserts it at 2 to give [B,C,A,D].
	 */
	private TouchListView.DropListener onDrop = new TouchListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			CheckObject object = checkList.list.get(from);
			checkList.list.remove(object);
			checkList.list.add(to, object);

			setDataChanged(true);
			mAdapter.notifyDataSetChanged();
		}
	};

	private WebView webView;

	/**
	 * Derives every visibility in the pane from the note type and the expanded state. Example: a
	 * collapsed checklist that is not a task shows the list, hides the body scroller and task
	 * rows, and shows the top divider only with a permanent edit bar. Expanding the header hides
	 * the list, shows the body, and shows the checklist row.
	 */
	private void expandHeader(boolean expand) {
		header_expanded = expand;

		boolean show_items = isCheckList && !header_expanded;
		boolean show_tasks = isTaskItem && (header_expanded || !mActivity.tasks_prop_hide);
		boolean show_views = show_tasks || header_expanded;
		boolean show_bar = show_views || show_edit_bar;

		extras.setImageResource(header_expanded ? R.drawable.ic_extra_hide : R.drawable.ic_extra_show);

		scroller.setVisibility(show_items ? View.GONE : View.VISIBLE);
		listview.setVisibility(show_items ? View.VISIBLE : View.GONE);
		updateListViewEmptyView(show_items);

		top_divider.setVisibility(show_bar ? View.VISIBLE : View.GONE);
		bottom_divider.setVisibility(show_views ? View.VISIBLE : View.GONE);
		lasttask_divider.setVisibility(show_tasks && header_expanded ? View.VISIBLE : View.GONE);

		// The folder picker is offered only for new notes.
		folderContainer.setVisibility(!isEdit ? View.VISIBLE : View.GONE);
		checkListContainer.setVisibility(header_expanded ? View.VISIBLE : View.GONE);
		if (show_edit_bar)
			floating_bar.setVisibility(isCheckList && !header_expanded ? View.GONE : View.VISIBLE);
		tasksView.setVisibility(show_tasks ? View.VISIBLE : View.GONE);

		displayCheckListStatus();
	}

	/**
	 * Appends the address with a ", " separator, or sets it alone when the field is empty, then
	 * rebuilds the contact links.
	 */
	public void addAttendee(String email) {
		String old_emails = invite.getText().toString();
		if (old_emails == null || old_emails.length() == 0)
			invite.setText(email);
		else
			invite.setText(old_emails + ", " + email);

		processPeopleLinkify();
	}

	/**
	 * Reapplies the selection captured when the colour button was pressed, so the chosen colour
	 * goes to that range.
	 */
	public void setPickColorSelected(int selected_color) {
		description.setSelection(text_select_start, text_select_end);
		description.setColor(selected_color);
		setDataChanged(true);
		setTextChanged(true);
	}

	/**
	 * The picker opens with the body's current text colour; setPickColorSelected is the method
	 * that applies a chosen colour to the saved selection.
	 */
	public void handleClickPickColor(View v) {
		try {
			ColorPickerDialog.newBuilder().setColor(description.getCurrentTextColor()).show(mActivity);
		}
		catch (LinkageError e) {}
		catch (Exception e) {}
	}

	/**
	 * Position 0 is not stored, so an earlier saved position is kept in that case.
	 */
	public void onPause() {
		//save cursor position
		int loc = description.getSelectionStart();
		if (loc != 0)
			cursorPosition = loc;
	}

	/**
	 * Only a positive saved position is restored; a setSelection failure is ignored.
	 */
	public void onResume() {
		if (cursorPosition > 0) {
			//restore cursor position
			if (description.getSelectionEnd() != cursorPosition)
				try {
					description.setSelection(cursorPosition);
				}
				catch (Exception e) {}
		}
	}

	//check if activity is disabled
	public boolean checkBypass(boolean new_value) {
		if (bypass_activity_events) {
			bypass_activity_events = new_value;
			return true;
		}

		return false;
	}

	/**
	 * Ends any pending swipe undo, so the swiped items stay deleted.
	 */
	public void clearUndo() {
		if (swipeList != null)
			swipeList.discardUndo();
	}

	/**
	 * Shows the completion state; while complete, the date and time are taken from the Date tag of
	 * task_completed_on.
	 */
	public void showTaskCompleted() {
		task_completed.setTag(isComplete);
		task_completed.setText(mActivity.getResources().getString(isComplete ? R.string.completed : R.string.not_completed));
		task_completed_icon.setImageResource(isComplete ? R.drawable.menu_ic_toggle_check_box : R.drawable.menu_ic_toggle_check_box_outline_blank);
		task_completed_container.setVisibility(isComplete ? View.VISIBLE : View.GONE);

		if (isComplete) {
			Date d = (Date)task_completed_on.getTag();
			task_completed_on.setText(String.format(mActivity.getResources().getString(R.string.completed_on), Tools.formatDateTime(d, false, true, false, mActivity)));
			task_completed_on_time.setText(Tools.formatDateTime(d, true, true, true, false, mActivity));
		}
	}

	/**
	 * A null view means the due date. Setting a start or due date lets props_obj.setDateShift
	 * adjust related dates, and every non-null result is copied back into the view tags. A due
	 * date also gets a default reminder when _tasks_due_reminder is on, and the recurrence label
	 * is refreshed. A null date just clears that view's tag.
	 */
	public void setDue(View view, TaskProperties props_obj, Date date) {
		if (view == null)
			view = task_due;

		if (date != null) {
			view.setTag(date);
			if (view.equals(task_start) || view.equals(task_due)) {
				props_obj.setDateShift(mActivity, date, !view.equals(task_due) ? TaskProperties.DATE_SHIFT_START : TaskProperties.DATE_SHIFT_DUE, mActivity.shift_due_recurrence);
				if (props_obj.start != null) {
					task_start.setTag(props_obj.start);
				}
				if (props_obj.due != null) {
					task_due.setTag(props_obj.due);
				}
				if (props_obj.getReminder() != null) {
					task_reminder_date.setTag(props_obj.getReminder());
				}
			}

			if (view.equals(task_due))
				if (settings.getBoolean("_tasks_due_reminder", false)) {
					setDueReminder();
				}

			if (props_obj.recurrence != null)
				setTaskRepetition(props_obj.recurrence, null);
		}
		else
			view.setTag(null);

		setDataChanged(true);
		updateDates();
	}

	public void setCompleted(boolean completed) {
		//processed here to update properties
		isComplete = completed;
		if (mNote != null) {
			// showTaskCompleted runs before the new completion date is set, but updateDates calls
			// it again afterwards and then shows the new date.
			showTaskCompleted();
			if (isComplete)
				task_completed_on.setTag(new Date());

			updateTaskReminder();
			updateDates();

			setDataChanged(true);
			if (!mActivity.isSearch)
				mActivity.invalidateOptionsMenu();
		}
	}

	/**
	 * Keeps any existing reminder. Otherwise it takes the due date (or now), applies
	 * Tools.clearTime, and adds default_reminder_time minutes; if clearTime yields midnight, a
	 * value of 540 gives 09:00 on that day. The on/off tag is switched on as well.
	 */
	public void setDueReminder() {
		if (task_reminder_date.getTag() != null)
			return;

		Date date = (Date)task_due.getTag();
		if (date == null)
			date = new Date();

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		Tools.clearTime(cal);
		cal.add(Calendar.MINUTE, mActivity.default_reminder_time);

		task_reminder_date.setTag(cal.getTime());

		if (!(Boolean)task_reminder.getTag())
			task_reminder.setTag(true);
		updateTaskReminder();
	}

	/**
	 * Null names are ignored; otherwise the tag is applied to the note and the labels are redrawn.
	 */
	public void setItemTag(String tagName) {
		if (tagName == null)
			return;

		mActivity.tags.setItemTagParams(tagName, mNote, mActivity.calhash);
		updateHeader();
	}

	/**
	 * Copies the view state back into mNote before saving. Pending swipe undo is dropped first so
	 * swiped items stay deleted. A non-task note loses its task properties. A recurrence without a
	 * due date gets today as due. Completion goes through setCompleted only when it actually
	 * changed.
	 */
	public void getExtras() {
		clearUndo();

		if (mNote != null) {
			mNote.attendees = invite.getText().toString();
			mNote.getUid();

			if (!isTaskItem) {
				mNote.task = null;
				return;
			}

			if (mNote.task == null)
				mNote.task = mActivity.getNewTaskProperties();
			mNote.task.sensitivity = (Integer)task_private.getTag();
			mNote.task.importance = (Integer)task_importance.getTag();
			mNote.task.recurrence = (Recurrence)task_repetition.getTag();
			mNote.task.start = (Date)task_start.getTag();
			mNote.task.due = (Date)task_due.getTag();
			if (mNote.task.recurrence != null && mNote.task.due == null) {
				//set today day as repeat object
				Calendar cal = Calendar.getInstance();
				Tools.clearTime(cal);
				mNote.task.due = cal.getTime();
			}
			mNote.task.setReminder((Date)task_reminder_date.getTag());
			if (mNote.isFlag())
				mNote.extras.flag_reason = flag.getText().toString();
			mNote.task.date_completed = (Date)task_completed_on.getTag();
			if (isComplete != mNote.task.completed)
				mNote.task.setCompleted(mActivity, isComplete, mNote);
		}
	}

	/**
	 * Low and normal importance get their own icons; any other value keeps the info icon.
	 */
	private void updateTaskPriority() {
		String[] list = mActivity.getResources().getStringArray(R.array.task_importance_list);
		task_importance.setText(mActivity.getResources().getString(R.string.importance)  + " " + list[SortClass.switchTaskPriority((Integer)task_importance.getTag())]);

		int res_icon = R.drawable.menu_ic_info_outline;
		switch ((Integer)task_importance.getTag()) {
			case TaskProperties.IMPORTANCE_LOW:
				res_icon = R.drawable.menu_ic_navigation_arrow_back;
				break;
			case TaskProperties.IMPORTANCE_NORMAL:
				res_icon = R.drawable.menu_ic_toggle_radio_button_off;
				break;
		}

		task_importance_icon.setImageResource(res_icon);
	}

	/**
	 * The text reflects the Boolean tag of task_reminder, which must already be set.
	 */
	private void updateTaskReminder() {
		boolean reminder = (Boolean)task_reminder.getTag();
		task_reminder.setText(mActivity.getResources().getString(reminder ? R.string.reminder_on : R.string.reminder));
	}

	/**
	 * The Integer tag indexes task_visibility_list, so it must lie within that array.
	 */
	private void updateTaskVisibility() {
		String[] list = mActivity.getResources().getStringArray(R.array.task_visibility_list);
		task_private.setText(list[(Integer)task_private.getTag()]);
	}

	/**
	 * Applies a recurrence on the UI thread. Two recurrences are treated as equal when their
	 * serialized forms match; two nulls are also equal, and one null differs from any value. A new
	 * recurrence without a due date sets due to now, and the due date is then passed as the start
	 * so that the task dates are realigned.
	 */
	public void setRecurrence(final Recurrence recurrence) {
		Thread t = new Thread(new Runnable(){
			public void run() {
				mActivity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						//check if nothing it's changed
						if (mNote == null || mNote.task == null)
							return;
						if (recurrence != null && mNote.task.recurrence != null) {
							if (Serializer.getString(recurrence).equals(Serializer.getString(mNote.task.recurrence)))
								return;
						}
						else if (recurrence == mNote.task.recurrence)
							return;
						setDataChanged(true);

						if (recurrence != null && (Date)task_due.getTag() == null)
							task_due.setTag(new Date());
						Date start_date = null;
						if (recurrence != null)
							start_date = (Date)task_due.getTag();
						setTaskRepetition(recurrence, start_date);
						updateDates();
					}
				});
			}
		});
		t.start();
	}

	/**
	 * Requires mNote.task to be non-null. The label is taken from the repetition list at the
	 * recurrence's type index. When a start date and recurrence are given, the view dates are
	 * copied into the task, ensureTodayOccurrence adjusts them, and the results are written back
	 * to the tags.
	 */
	public void setTaskRepetition(Recurrence recurrence, Date start_date) {
		mNote.task.recurrence = recurrence;

		Date due = (Date)task_due.getTag();
		Date date = task_start.getTag() != null ? (Date)task_start.getTag() : due;
		final CharSequence list[] = CustomRecurrenceDialog.getRepetitionList(mActivity, recurrence, date);
		int index = CustomRecurrenceDialog.getTaskRepetitionType(recurrence);

		task_repetition.setText(list[index]);
		task_repetition.setTag(recurrence);

		//update properties to set start/due dates
		if (start_date != null && recurrence != null) {
			mNote.task.start = (Date)task_start.getTag();
			mNote.task.due = (Date)task_due.getTag();
			mNote.task.recurrence = recurrence;
			mNote.task.setReminder((Date)task_reminder_date.getTag());
			mNote.task.ensureTodayOccurrence(mActivity, mNote);
			task_start.setTag(mNote.task.start);
			task_due.setTag(mNote.task.due);
			task_reminder_date.setTag(mNote.task.getReminder());
		}
	}

	/**
	 * The fragment's listener sends the chosen recurrence to setRecurrence.
	 */
	public void processTaskRepetition() {
		CustomRecurrenceFragment frag = new CustomRecurrenceFragment();
		frag.show(mActivity.getSupportFragmentManager(), "customRecurrence");
	}

	/**
	 * Rereads the shared preferences so every editor shows the same settings, and redraws
	 * checklist rows.
	 */
	public void updateTextViewParams() {
		setTextViewParams(true);

		if (isCheckList)
			mAdapter.notifyDataSetChanged();
	}

	/**
	 * With load true the values come from preferences first. Out-of-range values (such as -1)
	 * leave the current size and typeface unchanged.
	 */
	public void setTextViewParams(boolean load) {
		if (load) {
			fontsize = settings.getInt("_last_fontsize", -1);
			font = settings.getInt("_last_font", -1);
			horizontallyScrolling = settings.getBoolean("_last_wrap", false);
		}

		switch (fontsize) {
			case 0:
				description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				break;
			case 1:
				description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				break;
			case 2:
				description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				break;
			case 3:
				description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				break;
			case 4:
				description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				break;
		}

		switch (font) {
			case 0:
				description.setTypeface(Typeface.DEFAULT);
				break;
			case 1:
				description.setTypeface(Typeface.SERIF);
				break;
			case 2:
				description.setTypeface(Typeface.MONOSPACE);
				break;
		}

		description.setHorizontallyScrolling(horizontallyScrolling);
		title.setHorizontallyScrolling(horizontallyScrolling);
	}

	/**
	 * Checks the menu entries matching the editor's current size and font. Wrap is shown checked
	 * when horizontal scrolling is off. Without an editor the wrap, font and font-size entries are
	 * hidden.
	 */
	public static void prepareContextMenu(EditorClass ec, ContextMenu menu) {
		if (ec != null) {
			menu.findItem(R.id.itemWrap).setChecked(!ec.horizontallyScrolling);
			MenuItem item = menu.findItem(R.id.itemFontSize1);
			if (ec.fontsize == 0) item.setChecked(true);
			item = menu.findItem(R.id.itemFontSize2);
			if (ec.fontsize == 1) item.setChecked(true);
			item = menu.findItem(R.id.itemFontSize3);
			if (ec.fontsize == 2) item.setChecked(true);
			item = menu.findItem(R.id.itemFontSize4);
			if (ec.fontsize == 3) item.setChecked(true);
			item = menu.findItem(R.id.itemFontSize5);
			if (ec.fontsize == 4) item.setChecked(true);
			item = menu.findItem(R.id.itemFont1);
			if (ec.font == 0) item.setChecked(true);
			item = menu.findItem(R.id.itemFont2);
			if (ec.font == 1) item.setChecked(true);
			item = menu.findItem(R.id.itemFont3);
			if (ec.font == 2) item.setChecked(true);
		} else {
			menu.findItem(R.id.itemWrap).setVisible(false);
			menu.findItem(R.id.itemFont).setVisible(false);
			menu.findItem(R.id.itemFontSize).setVisible(false);
		}
	}

	/**
	 * Updates one setting, stores it (negative values are not stored), and makes every open editor
	 * reload from preferences. Example: itemFontSize3 sets fontsize 2, which every editor then
	 * shows as 16 sp. Returns false for items it does not handle.
	 */
	public boolean contextItemSelected(MenuItem item) {
		boolean changed = true;
		switch (item.getItemId()) {
			case R.id.itemFontSize1:
				fontsize = 0;
				break;
			case R.id.itemFontSize2:
				fontsize = 1;
				break;
			case R.id.itemFontSize3:
				fontsize = 2;
				break;
			case R.id.itemFontSize4:
				fontsize = 3;
				break;
			case R.id.itemFontSize5:
				fontsize = 4;
				break;
			case R.id.itemFont1:
				font = 0;
				break;
			case R.id.itemFont2:
				font = 1;
				break;
			case R.id.itemFont3:
				font = 2;
				break;

			case R.id.itemWrap:
				horizontallyScrolling = !horizontallyScrolling;
				item.setCheckable(true);
				item.setChecked(horizontallyScrolling);
				break;

			default:
				changed = false;
		}

		if (changed) {
			SharedPreferences.Editor editor = settings.edit();
			if (fontsize >= 0)
				editor.putInt("_last_fontsize", fontsize);
			if (font >= 0)
				editor.putInt("_last_font", font);
			editor.putBoolean("_last_wrap", horizontallyScrolling);
			PreferenceWrapper.apply(editor);

			int size = mActivity.fragments.size();
			for(int i = 0; i < size; i++) {
				EditorClass ec = mActivity.fragments.get(i).editor;
				ec.updateTextViewParams();
			}
		}

		return changed;
	}

	/**
	 * Opens an edit dialog. With add_new true, or position -1, a new item is created: inserted at
	 * position, or appended for -1. Otherwise the item at position is edited. dataChanged is
	 * forced true while the dialog is open and restored on cancel. That is why OK calls
	 * setDataChanged with force: the value would not otherwise change.
	 */
	public void addCheckItem(final int position, final boolean add_new) {
		final boolean oldDataChanged = dataChanged;
		dataChanged = true;

		final CheckObject editedItem = (position == -1 || add_new) ? null : checkList.list.get(position);

		LayoutInflater inflater = mActivity.getLayoutInflater();
		View view = inflater.inflate(R.layout.simple_edittext, null, false);
		final EditText input = (EditText)view.findViewById(R.id.edittext);
		if (editedItem != null)
			input.setText(editedItem.getItem());

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setView(view);
		builder.setTitle(mActivity.getString(R.string.item_title));

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int i) {
				CheckObject note = editedItem;
				if (note == null) {
					//add new
					note = new CheckObject();
					if (position != -1)
						checkList.list.add(position, note);
					else
						checkList.list.add(note);
				}

				note.setItem(input.getText().toString());
				if (mActivity.title_camel_uppercase)
					note.setItem(Tools.convertWordsToUppercase(note.getTitle()));

				if (mActivity.auto_sort_checked)
					sortToTop();
				else
					mAdapter.notifyDataSetChanged();
				setDataChanged(true, true);

				// Next (offered only for new items) chains another add dialog one position
				// further, e.g. after inserting at 3 the next goes to 4; appending stays at -1.
				// The nested run goes through runOnUiThread, so the next dialog opens after this
				// click handler returns.
				if (i == DialogInterface.BUTTON_NEUTRAL) {
					Thread thread = new Thread(new Runnable() {
						public void run() {
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									int new_position = position != -1 ? position + 1 : -1;
									addCheckItem(new_position, true);
								}
							});
						}
					});
					thread.start();
				}
				else
					Tools.toggleSoftKeyboard(input, mActivity, false, false);
			}
		};

		builder.setPositiveButton(mActivity.getString(R.string.ok), clickListener);
		if (editedItem == null)
			builder.setNeutralButton(mActivity.getString(R.string.next), clickListener);

		builder.setNegativeButton(mActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int i) {
				dataChanged = oldDataChanged;
				Tools.toggleSoftKeyboard(input, mActivity, false, false);
			}
		});

		AlertDialog dlg = builder.create();
		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dlg.show();
		Tools.toggleSoftKeyboard(input, mActivity, true, true);
	}

	/**
	 * With toggle true the list has already flipped the row through its own click handling; with
	 * toggle false (checkbox taps) the row is flipped here. The action mode is then refreshed.
	 */
	public void selectCheckItem(int position, boolean toggle) {
		if (mCheckListMode != null) {
			if (!toggle)
				listview.setItemChecked(position, !listview.isItemChecked(position));
			mCheckListMode.invalidate();
		}
	}

	/**
	 * New notes and checklists always count as updated text; otherwise only body edits do.
	 */
	public boolean isTextUpdated() {
		return !mNote.isItemEdit() || textChanged || isCheckList();
	}

	/**
	 * The template comes from the _html_body preference, or from a resource when that is missing
	 * or empty; it is filled by String.format, so it needs one %s for the body.
	 */
	private String getHtmlDesc() {
		String desc = description.getHtml();

		String template = settings.getString("_html_body", null);
		if (template == null || template.equals(""))
			template = mActivity.getResources().getString(R.string.html_body);

		return String.format(template, desc);
	}

	public class TextObject {
		String text;
		boolean is_html;
	}

	/**
	 * The output format follows the activity's exchange_html setting, not the note's original
	 * format. For a checklist, the non-item text is stored as HTML and then the whole list is
	 * serialized.
	 */
	public TextObject getText() {
		TextObject to = new TextObject();
		to.is_html = mActivity.exchange_html;

		if (!isCheckList) {
			description.clearComposingText();
			if (to.is_html) {
				to.text = getHtmlDesc();
				return to;
			}

			to.text = description.getPlain();
			return to;
		}

		checkList.setNote(getHtmlDesc());

		to.text = checkList.getText(to.is_html);
		return to;
	}
	
	public boolean isSet() {
		return mNote != null;
	}

	/**
	 * Copies the edited title and checklist state into the note before returning it; null when no
	 * note is bound.
	 */
	public ItemObject getObject() {
		if (mNote != null) {
			mNote.title = noteTitle;
			mNote._isCheckList = isCheckList;
		}
		return mNote;
	}

	public boolean isCheckList() {
		return isCheckList;
	}

	/**
	 * A null item throws inside the try and yields false.
	 */
	public static boolean isBlankItem(String item) {
		try {
			return item.contains("[!BlankItem!]");
		} catch (Exception e) {
			return false;
		}
	}

	public String getTitle() {
		return noteTitle;
	}

	public void updateTextHash(int hash) {
		textHash = hash;
	}

    /**
     * Same as setDataChanged(dc, false).
     */
    public void setDataChanged(boolean dc) {
		setDataChanged(dc, false);
	}

	/**
	 * Starts the edit action mode only in dual-pane layout and only when none is active; its title
	 * is the note title when editing, or the new-item string.
	 */
	public void setEditActionMode() {
		try {
			if (mActivity != null && mActivity.mDualView)
				if (mActivity.mActionMode == null) {
					mActivity.mActionMode = mActivity.startSupportActionMode(mActivity.mActionModeCallback);
					mActivity.mActionMode.setTitle(isEdit ? noteTitle : mActivity.getResources().getString(R.string.new_item));
					mActivity.mActionMode.invalidate();
				}
		} catch (Exception e) {}
	}

    /**
     * Does nothing during loads. Otherwise it acts only when the value changes or force is set,
     * and only for the editor currently shown in details; other editors keep their flag. A dirty
     * note starts the edit action mode, then the action mode or the options menu is refreshed.
     */
    public void setDataChanged(boolean dc, boolean force) {
		if (dataLoading)
			return;
		if (dc != dataChanged || force) {
			if (mActivity.details != null
					&& mActivity.details.editor != null
					&& mActivity.details.editor.equals(this)) {
				dataChanged = dc;

				if (dataChanged)
					setEditActionMode();

				if (mActivity.mActionMode != null) {
					mActivity.mActionMode.invalidate();
				} else {
					if (!mActivity.isSearch)
						mActivity.invalidateOptionsMenu();
				}
			}
		}
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    /**
     * The first note supplies the subject, the recipient from its extras, and the body, which is
     * converted from HTML when needed and wrapped with the due and start dates for tasks. With
     * attachments, several notes use ACTION_SEND_MULTIPLE. One file is sent as a single stream and
     * any other count as a list. The chooser result returns under request code 6.
     */
    public static void shareNote(final ItemObject[] notesArray, final NoteList activity, boolean is_attachment) {
		try {
			is_attachment = is_attachment && notesArray.length > 0;

			Intent intent = new Intent(is_attachment && notesArray.length > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
			intent.setType("text/plain");
			if (notesArray[0].extras != null && notesArray[0].extras.from != null)
				intent.putExtra(Intent.EXTRA_EMAIL, notesArray[0].extras.from);
			intent.putExtra(Intent.EXTRA_SUBJECT, notesArray[0].title);

			String text = "";
			if (notesArray[0].is_html)
				text = HtmlTools.fromHtmlToString(notesArray[0].description);
			else
				text = notesArray[0].description;

			if (notesArray[0].task != null) {
					String due = Tools.formatDateTime(notesArray[0].task.due, false, true, false, true, activity);
					String start = Tools.formatDateTime(notesArray[0].task.start, false, true, false, true, activity);
					text = String.format(activity.getResources().getString(R.string.task_share_body), text, notesArray[0].title, (due == null ? "" : due),  (start == null ? "" : start));
			}

			intent.putExtra(Intent.EXTRA_TEXT, text);

			if (is_attachment) {
				if (notesArray.length > 0) {
					ArrayList<Uri> atts = new ArrayList<>();

					for(int i = 0; i < notesArray.length; i++) {
						try {
							// Each note becomes an .ics file in the app's cache, handed out through
							// its FileProvider (a file Uri may not leave the app from Android 7 on),
							// registered with the activity for later deletion. Notes that fail or
							// yield null are skipped.
							String text_ics = VersitClass.setObject(activity, notesArray[i]);

							if (text_ics != null) {
								File sd = activity.getCacheDir();
								String fname = StringClass.formatStringToFileName(notesArray[i].title) + ".ics";
								File file = new File(sd, fname);
								activity.setShareFileDelete(file);

								StringClass.stringToFile(text_ics, file.getAbsolutePath());

								atts.add(FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file));
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Read permission is granted so the receiving app can open the provider URIs.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					if (atts.size() == 1)
						intent.putExtra(Intent.EXTRA_STREAM, atts.get(0));
					else
						intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, atts);
				}
			}

			activity.startActivityForResult(Intent.createChooser(intent, activity.getResources().getString(R.string.share)), 6);
		}
		catch (Exception e) {}
    }

	// ======= task date pickers =======

	public void setDateText(TextView dateView, TextView timeView, String label) {
		Date current = (Date)dateView.getTag();
		if (current == null) {
			dateView.setText(null);

			if (timeView != null)
				timeView.setText(null);
		} else {
			dateView.setText(label + Tools.formatDateTime(current, false, false, false, true, mActivity));

			if (timeView != null)
				timeView.setText(label + DateFormat.getTimeFormat(mActivity).format(current));
		}
	}

	/**
	 * Refreshes the date labels. Due and reminder dates turn red only when they fall before the
	 * start of today, so a reminder earlier today at 08:00 is not red at 10:00. The reminder box
	 * is hidden without a reminder, and the completion row is refreshed last.
	 */
	public void updateDates() {
		setDateText(task_start, null, mActivity.getResources().getString(R.string.start) + " ");
		setDateText(task_due, null, mActivity.getResources().getString(R.string.due) + " ");
		Date due = (Date)task_due.getTag();
		setDateText(task_reminder_date, task_reminder_time, "");

		//reminder tag contains the current reminder date/time
		Date reminder = (Date)task_reminder_date.getTag();

		if (oldColors == null)
			oldColors = task_due.getTextColors();
		Calendar cal = Calendar.getInstance();
		Tools.clearTime(cal);
		Date today = cal.getTime();

		ColorStateList colors = oldColors;
		if (due != null && due.before(today))
			colors = mActivity.getResources().getColorStateList(R.color.red);
		task_due.setTextColor(colors);

		colors = oldColors;
		if (reminder != null && reminder.before(today))
			colors = mActivity.getResources().getColorStateList(R.color.red);
		task_reminder_date.setTextColor(colors);
		task_reminder_time.setTextColor(colors);

		task_reminder_box.setVisibility(reminder == null ? View.GONE : View.VISIBLE);

		showTaskCompleted();
	}

	// ========== tags handler ==========

	public static int contrastColor(int color) {
		return Color.rgb(255, 255, 255);
	}

	/**
	 * The spacer padding is the labels view's Integer tag in dp times the density; e.g. tag 2 at
	 * density 3.0 gives 6 px. The tag must be set first, as updateHeader does.
	 */
	public static void addLabelDelim(Context context, LinearLayout labels) {
		TextView delim = new TextView(context);
		delim.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		int padding = 0;

		float scale = context.getResources().getDisplayMetrics().density;
		padding = (int)((int) labels.getTag() * scale);
		delim.setPadding(padding, padding, padding, padding);
		labels.addView(delim);
	}

	/**
	 * A spacer goes before every label but the first. Padding is 1 dp vertically and 5 dp
	 * horizontally, and a repeat limit of -1 lets the marquee scroll without end.
	 */
	public static void addLabel(Context context, LinearLayout labels, int textSize, String text, int color, View.OnClickListener clickevent) {
		if (labels.getChildCount() > 0)
			//add divider
			addLabelDelim(context, labels);

		TextView label = new TextView(context);
		label.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		label.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		label.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		label.setText(text);
		int padding = 0;

		float scale = context.getResources().getDisplayMetrics().density;
		padding = (int)(1 * scale);
		int pad_left_right = (int)(5 * scale);
		label.setPadding(pad_left_right, padding, pad_left_right, padding);
		label.setSingleLine();
		label.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		label.setMarqueeRepeatLimit(-1);

		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		label.setTextColor(contrastColor(color));
		label.setBackgroundColor(color);

		if (clickevent != null)
			label.setOnClickListener(clickevent);

		labels.addView(label);
	}

	/**
	 * Tag names that are not in tc.hash are skipped; a null tc adds nothing.
	 */
	public static void setLayoutLabels(Context context, ItemTagsClass tc, LinearLayout labels, int textSize, ArrayList<String> tagList, View.OnClickListener clickevent) {
		if (tc != null) {
			for (int i = 0; i < tagList.size(); i++) {
				Tag t = tc.hash.get(tagList.get(i));
				if (t != null)
					addLabel(context, labels, textSize, t.key, t.color, clickevent);
			}
		}
	}

	/**
	 * Rendered labels replace the placeholder tag text when the note has tags. The tag value 2 is
	 * the spacer padding in dp read by addLabelDelim.
	 */
	public void updateHeader() {
		if (mTags != null && mTags.size() > 0) {
			labels.setVisibility(View.VISIBLE);
			tag.setVisibility(View.GONE);
			labels.removeAllViews();
			labels.setTag(2);
			setLayoutLabels(mActivity, mActivity.tags, labels, 12, mTags, categoryListener);
		} else {
			labels.setVisibility(View.GONE);
			tag.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A task-folder check on mCalObj sets isTaskItem; a new note in a task folder gets default
	 * task properties if it has none.
	 */
	private void initObject() {
		isTaskItem = Tools.isTaskAccount(mCalObj);

		if (!isEdit && isTaskItem && mNote.task == null)
			mNote.task = mActivity.getNewTaskProperties();
	}

	// delete an item based on a position
	public void deleteItem(int index) {
		// An out-of-range index throws inside the try, and nothing changes.
		try {
			checkList.list.remove(index);
			setDataChanged(true);
			mAdapter.notifyDataSetChanged();
		} catch (Exception e) {}
	}

	/**
	 * Each checklist action below changes the list, marks the note dirty, and redraws the rows in
	 * that order.
	 */
	public void deleteCheckedItems() {
		checkList.deleteChecked();
		setDataChanged(true);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Runs in a post so focus and keyboard are applied after the pending layout pass.
	 */
	public void setFocus() {
		description.post(new Runnable() {
			@Override
			public void run() {
				title.requestFocus();
				Tools.toggleSoftKeyboard(title, mActivity, true, true);
			}
		});
	}

	public void removeFocus() {
		Tools.toggleSoftKeyboard(title, mActivity, false, false);
	}

	public void resetItems() {
		checkList.resetChecked();
		setDataChanged(true);
		mAdapter.notifyDataSetChanged();
	}

	public void sortItems() {
		checkList.sort();
		setDataChanged(true);
		mAdapter.notifyDataSetChanged();
	}

	public void sortToTop() {
		checkList.checkedToBottom(false);
		setDataChanged(true);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Flips hide_checked for the activity, stores it, then hides or restores checked items in the
	 * current checklist and updates the stats label.
	 */
	public void toggleVisibleItems() {
		mActivity.hide_checked = !mActivity.hide_checked;
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("_hide_checked", mActivity.hide_checked);
		PreferenceWrapper.apply(editor);

		if (mActivity.hide_checked)
			checkList.hideChecked(mActivity.auto_sort_checked);
		else
			checkList.showChecked();

		mAdapter.notifyDataSetChanged();
		displayCheckListStatus();
	}

	/**
	 * Flips and stores the auto-sort setting; turning it on sorts checked items down at once.
	 */
	public void toggleAutoSort() {
		mActivity.auto_sort_checked = !mActivity.auto_sort_checked;
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("_check_sort_top_auto", mActivity.auto_sort_checked);
		PreferenceWrapper.apply(editor);

		if (mActivity.auto_sort_checked)
			sortToTop();
	}

	/**
	 * Static, so every editor shares it; flipping it shows or hides the drag grabbers.
	 */
	public static boolean reorder = true;

	public void reorderItems() {
		reorder = !reorder;
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * A plain listener rather than a fragment. show() resolves the editor in details (and returns
	 * if that fails) and opens a date dialog on the target view's Date tag, defaulting to today.
	 * onDateSet rebuilds the task properties from that editor's tags; a year of 0 clears the date,
	 * and any other value replaces the date part only.
	 */
	public class DatePickerFragment implements DatePickerDialog.OnDateSetListener {
		public Object tag;
		EditorClass editor;
		Calendar cal;
		View mView;

		public void show(FragmentManager manager, String tag) {
			try {
				editor = mActivity.details.editor;
			}
			catch (Exception e) {
				return;
			}
			mView = (View)this.tag;

			cal = Calendar.getInstance();
			Date date = (Date)mView.getTag();
			if (date == null) {
				Tools.clearTime(cal);
				date = cal.getTime();
			}
			cal.setTime(date);

			try {
				DatePickerDialog dlg = DatePickerDialog.newInstance(this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), false);
				dlg.setVibrate(false);
				dlg.setCloseOnSingleTapDay(true);
				Tools.setDatePickerFirstDayOfWeek(dlg, mActivity.week_start);
				dlg.show(manager, tag);
			}
			catch (Exception e) {}
		}

		public void onDateSet(DatePickerDialog dialog, int year, int month, int day) {
			TaskProperties props = new TaskProperties();
			props.recurrence = (Recurrence)editor.task_repetition.getTag();
			props.due = (Date)editor.task_due.getTag();
			props.start = (Date)editor.task_start.getTag();
			props.setReminder((Date)editor.task_reminder_date.getTag());
			if (year != 0) {
				cal.set(year, month, day);
				setDue(mView, props, cal.getTime());
			}
			else
				setDue(mView, props, null);
		}

		public void setTag(Object value) {
			tag = value;
		}
	}

	/**
	 * Opens a time dialog on the target view's Date tag (defaulting to now) in the locale's
	 * 12/24-hour style. The chosen hour and minute replace the time, with seconds and milliseconds
	 * zeroed, while the date part is kept.
	 */
	public class TimePickerFragment implements TimePickerDialog.OnTimeSetListener {
		public Object tag;
		EditorClass editor;
		Calendar cal;
		View mView;

		public void show(FragmentManager manager, String tag) {
			editor = mActivity.details.editor;
			mView = (View)this.tag;

			cal = Calendar.getInstance();
			Date date = (Date)mView.getTag();
			if (date == null)
				date = new Date();
			cal.setTime(date);

			TimePickerDialog dlg = TimePickerDialog.newInstance(
					this, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), DateFormat.is24HourFormat(mActivity), false);
			dlg.setVibrate(false);
			dlg.setCloseOnSingleTapMinute(true);
			dlg.show(manager, tag);
		}

		public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
			cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
			cal.set(Calendar.MINUTE, minute);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);

			mView.setTag(cal.getTime());
			editor.setDataChanged(true);
			editor.updateDates();
		}

		public void setTag(Object value) {
			tag = value;
		}
	}

	/**
	 * The dialog starts from the start date, falling back to the due date, or 0 when neither is
	 * set; the chosen recurrence goes through setRecurrence.
	 */
	public class CustomRecurrenceFragment implements CustomRecurrenceDialog.OnRecurrenceSetListener {
		public void show(FragmentManager manager, String tag) {
			long due = task_due.getTag() != null ? ((Date)task_due.getTag()).getTime() : 0;
			long start = task_start.getTag() != null ? ((Date)task_start.getTag()).getTime() : due;
			CustomRecurrenceDialog dlg = CustomRecurrenceDialog.newInstance(this, (Recurrence)task_repetition.getTag(), start);
			dlg.show(manager, tag);
		}

		@Override
		public void onRecurrenceSet(CustomRecurrenceDialog dialog, Recurrence recurrence) {
			setRecurrence(recurrence);
		}
	}
}
