/*
 * A dialog with a title, a single-line text field and confirm and cancel text buttons, for typing
 * a new or changed name. Each constructor stores a source code and an optional filename, then
 * calls initView. initView fills in the title and text for some source codes and wires the field's
 * right-hand clear icon. It also adds a watcher that shows or hides that icon and blanks a lone
 * dot, and shows the soft keyboard after a delay. Callers attach button listeners after
 * construction, read the trimmed text with getFilename, and may hide the keyboard with
 * closeSoftInput.
 */
package com.ixrevia.hibackup.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.utils.DeviceNameUtils;
import com.ixrevia.hibackup.utils.RegexUtil;

public class RenameDialog extends Dialog {
    /**
     * 对话框来源类型
     */
    public static final int RENAME_DIALOG_FROM_PIC = 10001;//图片重命名
    /**
     * initView checks these codes. Only NEW_FOLDER and ALL fill in the title and text. NEW_FOLDER
     * also adds an input filter, and RENAME_FROM_DISKMANGER skips the lone-dot check. Any other
     * code keeps the layout's own title and text.
     */
    public static final int RENAME_DIALOG_FROM_ALL = 10002;//重命名
    public static final int RENAME_DIALOG_FROM_NEW_FOLDER = 10003;//新建文件夹
    public static final int CHECK_ADMIN_PWD = 10004;//校验管理员密码
    public static final int CUSTOM_RELATION = 10005;//自定义关系
    public static final int RENAME_DIALOG_FROM_ZIP = 10006;//压缩文件重命名
    public static final int RENAME_DIALOG_FROM_BAIDU_NEW_FOLDER = 10007;//新建百度网盘文件夹
    public static final int RENAME_DIALOG_FROM_THIRD_UPLOAD = 10008;//第三方上传
    public static final int RENAME_FROM_DISKMANGER = 10009;//磁盘管理

    private TextView positiveButtonText;
    private TextView negativeButtonText;
    private TextView titleTex;
    private EditText editText;
    private int rename_dialog_from;
    /**
     * The right-hand icon is read from the layout once in initView. The watcher puts it back after
     * clearing or empty text removed it, and it is null if the layout defines none.
     */
    private Drawable mDrawable;
    /**
     * Stays null until the delayed keyboard runnable runs, so closeSoftInput called before then
     * does nothing.
     */
    private InputMethodManager inputManager;
    private Context context;
    private ImageView clearImageView;
    public IonClearClickListener onClearClickListener;

    private String filename;
    private boolean isDirectory;

    /**
     * 创建文件夹
     */
    public RenameDialog(Context context, int rename_dialog_from) {
        super(context, R.style.Dialog);
        // These fields must be set before initView, because its switch reads the source code and
        // the filename.
        this.rename_dialog_from = rename_dialog_from;
        this.context = context;
        initView(context);
    }

    /**
     * 重命名
     */
    public RenameDialog(Context context, boolean isDirectory, String filename, int rename_dialog_from) {
        super(context, R.style.Dialog);
        this.context = context;
        this.rename_dialog_from = rename_dialog_from;
        this.isDirectory = isDirectory;
        this.filename = filename;
        initView(context);
    }

    /**
     * The filename is only put into the field when the source is RENAME_DIALOG_FROM_ALL, and
     * isDirectory keeps its default false here.
     */
    public RenameDialog(Context context, String filename, int rename_dialog_from) {
        super(context, R.style.Dialog);
        this.rename_dialog_from = rename_dialog_from;
        this.context = context;
        this.filename = filename;
        initView(context);
    }

    /**
     * The listener is called after a tap on the clear icon has emptied the field. It is optional,
     * since the touch handler checks it for null.
     */
    public void setOnClearClickListener(IonClearClickListener onClearClickListener) {
        this.onClearClickListener = onClearClickListener;
    }

    public interface IonClearClickListener {
        void onClearClick();
    }

    /**
     * 确定按钮监听
     */
    public void setConfirmBtnListener(View.OnClickListener onClickListener) {
        // Each call also sets the button's label to the confirm string.
        positiveButtonText.setText(context.getString(R.string.confirm));
        positiveButtonText.setOnClickListener(onClickListener);
    }

    /**
     * 取消按钮监听
     */
    public void setCancelBtnListener(View.OnClickListener onClickListener) {
        negativeButtonText.setOnClickListener(onClickListener);
    }

    /**
     * 对话框获取的文件名
     */
    public String getFilename() {
        // Leading and trailing spaces are dropped, so input of only spaces gives an empty string.
        return editText.getText().toString().trim();
    }

    /**
     * 关闭软键盘
     */
    public void closeSoftInput() {
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    private void initView(Context context) {
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_rename, null);
        // This must come before setContentView, which is why the content is set at the end of
        // initView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(R.color.transparent);

        positiveButtonText = view.findViewById(R.id.positiveButton);
        negativeButtonText = view.findViewById(R.id.negativeButton);
        titleTex = view.findViewById(R.id.title);
        editText = view.findViewById(R.id.edit);
        switch (rename_dialog_from) {
            case RENAME_DIALOG_FROM_NEW_FOLDER:
                editText.setText(context.getString(R.string.create_new_folder));
                titleTex.setText(context.getString(R.string.create_new_folder));
                break;
            case RENAME_DIALOG_FROM_ALL:
                editText.setText(filename);
                titleTex.setText(context.getString(R.string.rename));
                break;
        }
        //获取EditText右侧的图标
        mDrawable = editText.getCompoundDrawables()[2];
        //设置点击EditText右侧图标的点击事件
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Drawable drawable = editText.getCompoundDrawables()[2];
                //如果右边没有图片，不再处理
                if (drawable == null) {
                    return false;
                }
                //判断是否单击了MotionEvent.ACTION_UP
                if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                    //x轴坐标大于editText总宽度-paddingRight值-图标的宽度，即点击位置在清除图标上
                    return motionEvent.getX() > editText.getWidth() - editText.getPaddingRight() - drawable.getIntrinsicWidth();
                }
                //单击的是“清空按钮”
                if (motionEvent.getX() > editText.getWidth() - editText.getPaddingRight() - drawable.getIntrinsicWidth()) {
                    //点击清除字符，保留扩展名
                    String fileName = editText.getText().toString();
                    // Only the text from the last dot on is kept, so "photo.jpg" becomes ".jpg",
                    // "a.b.c" becomes ".c" and "readme" becomes empty. The cursor then goes to 0,
                    // so typing lands before the extension.
                    if (fileName.contains(".")) {
                        String fileType = fileName.substring(fileName.lastIndexOf("."));
                        editText.setText(fileType);
                    } else {
                        editText.setText("");
                    }

                    editText.setSelection(0);

                    //清除右侧图标
                    editText.setCompoundDrawables(null, null, null, null);

                    if (onClearClickListener != null) {
                        onClearClickListener.onClearClick();
                    }
                    return true;
                }
                return false;
            }
        });

        //对editText内容改变进行监听
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Text made only of spaces counts as empty and hides the icon.
                if (editable.toString().trim().length() == 0) {
                    editText.setCompoundDrawables(null, null, null, null);
                    editText.invalidate();
                } else {
                    editText.setCompoundDrawables(null, null, mDrawable, null);
                    editText.invalidate();
                    if (!TextUtils.isEmpty(editable.toString()) && rename_dialog_from != RENAME_FROM_DISKMANGER) {
                        // Only text that is exactly "." is cleared, while "a." or ".." stay.
                        // clear() runs this watcher again with empty text, which hides the icon.
                        if (editable.toString().length() == 1) {
                            if (editable.toString().equals(".")) {
                                Toast.makeText(context, context.getString(R.string.rename_no_point), Toast.LENGTH_SHORT).show();
                                editable.clear();
                            }
                        }
                    }

                }
            }
        });

        editText.setFocusable(true);
        editText.setSingleLine();
        editText.setFocusableInTouchMode(true);
        // Focus is requested before the keyboard is asked for, because showSoftInput acts on the
        // view that should take input.
        editText.requestFocus();

        //延时弹出软键盘
        Window window = getWindow();
        // The 100 ms delay gives the window time to show before the keyboard is requested.
        window.getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                inputManager = (InputMethodManager) editText.getContext().getApplicationContext().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 100);
        if (rename_dialog_from == RENAME_DIALOG_FROM_NEW_FOLDER) {
            // The filter is set after the default text, so that text is not passed through it. The
            // cursor then moves to the end of the default name.
            editText.setFilters(new InputFilter[]{DeviceNameUtils.getCustomEditInputFilter(RegexUtil.RENAME)});//限制可输入字符
            editText.setSelection(editText.getText().length());
        }
        setContentView(view);

        // Taps outside the dialog are ignored, but the back key still cancels it.
        setCanceledOnTouchOutside(false);
        setCancelable(true);
    }
}
