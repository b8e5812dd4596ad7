/*
 * Shows the contacts returned by BackUpUtil.getContactInfoOnlyName as a lettered, grouped list
 * with an A-Z index bar, and offers buttons to back the contacts up to USB storage or open
 * ContactRecoverActivity. Each resume shows a loading animation and loads the names on a worker
 * thread, where each contact gets a pinyin key and a group letter and the list is sorted. Back on
 * the UI thread it hands the sorted list to ContactAdapter, which inserts group header rows, and
 * gives the adapter's group letters to the index bar. Backup needs an entry in SAFHelper.usbList
 * with a granted root URI. Without one it asks for folder access with request code 888 and starts
 * the backup in onActivityResult once access is granted.
 */
package com.ixrevia.hibackup.contact;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.airbnb.lottie.LottieAnimationView;
import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.backup.BackUpUtil;
import com.ixrevia.hibackup.data.Constant;
import com.ixrevia.hibackup.data.ContactInfo;
import com.ixrevia.hibackup.saf.SAFHelper;
import com.ixrevia.hibackup.utils.SharedPreferencesUtil;
import com.ixrevia.hibackup.utils.StatusBarUtil;
import com.ixrevia.hibackup.utils.ToastUtil;
import com.ixrevia.hibackup.utils.ToolUtils;
import com.ixrevia.hibackup.view.recyclerviewfastscroller.IndexBar;
import com.socks.library.KLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class ContactActivity extends AppCompatActivity {

    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.update_time)
    TextView updateTime;
    //A-Z快速检索
    @BindView(R.id.index_bar)
    IndexBar indexBar;
    //联系人
    @BindView(R.id.recycle_view)
    RecyclerView recyclerView;

    @BindView(R.id.bottom)
    LinearLayout bottom;
    @BindView(R.id.dialog_letter_hint_textview)
    TextView letter;
    @BindView(R.id.rl_load)
    RelativeLayout loadLayout;
    @BindView(R.id.lav_load)
    LottieAnimationView loadImg;
    @BindView(R.id.no_data)
    LinearLayout noData;
    /**
     * Written by the worker thread in initData and read on the UI thread in initView; the read is
     * posted with runOnUiThread only after initData returns.
     */
    List<ContactInfo> infos;

    /**
     * Shared with SectionDecoration, which asks it for each row's group name to draw sticky
     * section titles.
     */
    ContactAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        StatusBarUtil.setStatusBarColor(this, R.color.back_ground);
        ButterKnife.bind(this);
        // Shows a count of 0 until the first load finishes and initView puts in the real size.
        title.setText(String.format(getString(R.string.contact_title), 0));

        adapter = new ContactAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // The decoration gets the same adapter and layout manager, so it follows whatever rows
        // refresh builds.
        SectionDecoration decoration = new SectionDecoration(this, adapter, recyclerView.getLayoutManager());
        recyclerView.addItemDecoration(decoration);
    }

    /**
     * Reloads the contacts on every resume, so names changed elsewhere or a restore done in
     * ContactRecoverActivity show up on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Started before the thread so the animation covers the whole load; hideLoading runs only
        // after initView has filled the views.
        showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                initData();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initView();
                        hideLoading();
                    }
                });

            }
        }).start();

        // A stored time of zero or below means no contact backup was recorded, so the line is
        // hidden instead of showing the epoch.
        if (BackUpUtil.getLastBackUpContactTime(ContactActivity.this) <= 0) {
            updateTime.setVisibility(View.GONE);
        } else {
            // Reads the stored time a second time and formats it as local time, e.g. "2020-01-05
            // 09:03:07" before it goes into the last_backup_time text.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(BackUpUtil.getLastBackUpContactTime(ContactActivity.this)));
            updateTime.setText(String.format(getString(R.string.last_backup_time), time));
            updateTime.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must run on the UI thread after initData. With no contacts it shows the empty view and
     * leaves the index bar without letters or a listener.
     */
    private void initView() {
        title.setText(String.format(getString(R.string.contact_title), infos.size()));
        if (infos.size() == 0) {
            noData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
            return;
        }

        recyclerView.setVisibility(View.VISIBLE);
        noData.setVisibility(View.GONE);
        // refresh builds the header rows and the header list, so getHeaderList can only be read
        // after it.
        adapter.refresh(infos);
        indexBar.setNavigators(adapter.getHeaderList());
        indexBar.requestLayout();
        // Keeps the bar visible at all times instead of letting it hide itself.
        indexBar.setAutoHidden(false);
        indexBar.setOnTouchingLetterChangedListener(new IndexBar.OnTouchingLetterChangeListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                letter.setText(s);
                letter.setVisibility(View.VISIBLE);
                // Only the first char of the touched letter is used. The adapter returns the
                // header row of that group, or -1 if no group has that letter.
                int pos = adapter.getPositionForSelection(s.charAt(0));
                if (pos != -1) {
                    LinearLayoutManager mLayoutManager =
                            (LinearLayoutManager) recyclerView.getLayoutManager();

                    // An offset of 0 puts the group's header row at the top of the list.
                    mLayoutManager.scrollToPositionWithOffset(pos, 0);
                }

            }

            @Override
            public void onTouchingStart(String letter) {
                ContactActivity.this.letter.setText(letter);
                ContactActivity.this.letter.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTouchingEnd(String s) {
                // Hides the letter bubble when the finger lifts; the list stays where the last
                // touched letter scrolled it.
                letter.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Gives each contact a pinyin sort key and a one-letter group. The group is the uppercase
     * first pinyin char if it is A-Z, otherwise "#". A null, empty or blank name gets "#" for
     * both. For example, a name starting with "1" goes to group "#".
     */
    private void initData() {
        // The timestamps logged around loading, key building and sorting measure how long each
        // step takes.
        KLog.d("xxxx", "time 1 : " + System.currentTimeMillis());
        infos = BackUpUtil.getContactInfoOnlyName(ContactActivity.this);
        KLog.d("xxxx", "time 2 : " + System.currentTimeMillis());
        for (int i = 0; i < infos.size(); i++) {
            if (!TextUtils.isEmpty(infos.get(i).getName()) && !infos.get(i).getName().trim().isEmpty()) {
                String pinyin = getPingYin(infos.get(i).getName());
                // getPingYin trims the name, and the check above rules out blank names, so the
                // pinyin has at least one char here. For example "张三" gives pinyin "zhangsan" and
                // group "Z".
                String firstChar = pinyin.substring(0, 1).toUpperCase();
                infos.get(i).setPinyin(pinyin);
                if (firstChar.matches("[A-Z]")) {
                    infos.get(i).setFirstPinyin(firstChar);
                } else {
                    infos.get(i).setFirstPinyin("#");
                }
            } else {
                infos.get(i).setPinyin("#");
                infos.get(i).setFirstPinyin("#");
            }
        }
        KLog.d("xxxx", "time 3 : " + System.currentTimeMillis());
        // Letters A-Z first, everything else after them
        Collections.sort(infos, new Comparator<ContactInfo>() {
            @Override
            public int compare(ContactInfo contact1, ContactInfo contact2) {
                // firstPinyin is always one of A-Z or "#" after the loop above, so each non-letter
                // group compares as '#'.
                char lhsFirstLetter = contact1.getFirstPinyin().toUpperCase().charAt(0);
                char rhsFirstLetter = contact2.getFirstPinyin().toUpperCase().charAt(0);
                if (lhsFirstLetter >= 'A' && lhsFirstLetter <= 'Z') {
                    if (rhsFirstLetter < 'A' || rhsFirstLetter > 'Z') {
                        return -1;
                    }
                } else if (rhsFirstLetter >= 'A' && rhsFirstLetter <= 'Z') {
                    return 1;
                }
                // In the same group, order is by the whole pinyin string, case-sensitive, so
                // "liming" comes before "lisi" and uppercase Latin letters sort before lowercase.
                if (lhsFirstLetter == rhsFirstLetter) {
                    return contact1.getPinyin().compareTo(contact2.getPinyin());
                } else {
                    // Both are A-Z letters here, so groups run in alphabet order, e.g. 'B' before
                    // 'Z'.
                    return lhsFirstLetter <= rhsFirstLetter ? -1 : 1;
                }
            }
        });
        KLog.d("xxxx", "time 4 : " + System.currentTimeMillis());
    }

    /**
     * Paired with hideLoading; the animation plays while the overlay covers the list.
     */
    private void showLoading() {
        loadLayout.setVisibility(View.VISIBLE);
        loadImg.playAnimation();
    }

    private void hideLoading() {
        loadImg.cancelAnimation();
        loadLayout.setVisibility(View.GONE);
    }

    /**
     * Turns each char in the range U+4E00 to U+9FA5 into its lowercase, tone-free pinyin, with ü
     * written as "v", and keeps every other char as it is. For example "李A1" gives "liA1". The
     * input must not be null, and leading and trailing whitespace is dropped.
     */
    public static String getPingYin(String inputString) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);

        // Trimming makes the first char of the result match the first visible char of the name,
        // which initData uses as the group letter.
        char[] input = inputString.trim().toCharArray();
        String output = "";

        try {
            for (char curchar : input) {
                // The regex checks one char at a time against the common CJK range; chars outside
                // it, such as digits, Latin letters or rarer ideographs, are copied unchanged.
                if (Character.toString(curchar).matches("[\\u4E00-\\u9FA5]+")) {
                    // A char with several readings uses only the first one the library returns. If
                    // there is no reading, the char itself is kept.
                    String[] temp = PinyinHelper.toHanyuPinyinStringArray(curchar, format);
                    if ((temp != null) && (temp.length > 0)) {
                        output += temp[0];
                    } else {
                        output += Character.toString(curchar);
                    }
                } else {
                    output += Character.toString(curchar);
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        }
        // If the format combination is rejected, the pinyin built so far is returned, which may be
        // shorter than the name.
        return output;
    }

    /**
     * Handles the back, backup and recover buttons.
     */
    @OnClick({R.id.back, R.id.backup, R.id.recover})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.backup:
                // Drops a second tap that comes too soon, so one press cannot start two backups.
                if (ToolUtils.isFastDoubleClick()) {
                    return;
                }
                // An empty USB list means no storage is attached, so the user is asked to insert
                // one and nothing starts.
                if (SAFHelper.usbList.size() == 0) {
                    ToastUtil.showShortToast(R.string.insert_usb);
                    return;
                }
                // The first device that already has a granted root URI is enough. The backup
                // covers contacts only, and the method returns at once.
                for (int i = 0; i < SAFHelper.usbList.size(); i++) {
                    if (SAFHelper.usbList.get(i).rootUri != null) {
                        List<Constant.FileType> list = new ArrayList<>();
                        list.add(Constant.FileType.contact);
                        BackUpUtil.startBackUp(this, list);
                        return;
                    }
                }
                // No device has access yet, so the user is asked for the first device's folder.
                // The result comes back to onActivityResult under code 888.
                SAFHelper.requestPermission(this, SAFHelper.usbList.get(0).name, SAFHelper.usbList.get(0).path, 888);
                break;
            case R.id.recover:
                startActivity(new Intent(this, ContactRecoverActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Handles only a granted request with code 888 from onClick; a cancelled picker or any other
     * code does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 888 && resultCode == RESULT_OK) {
            SAFHelper.savePermission(ContactActivity.this, data);
            for (int i = 0; i < SAFHelper.usbList.size(); i++) {
                // Matches devices by finding each device name inside the returned URI string. Each
                // device that matches gets the root folder, its used size and a stored URI.
                if (data.getDataString().contains(SAFHelper.usbList.get(i).name)) {
                    SAFHelper.usbList.get(i).rootUri = DocumentFile.fromTreeUri(this, data.getData());
                    SAFHelper.initUsedSize(SAFHelper.usbList.get(i));
                    // Stores the granted URI under the device name so later runs can rebuild the
                    // root without asking again.
                    SharedPreferencesUtil.setParam(ContactActivity.this,
                            SAFHelper.usbList.get(i).name, data.getData().toString());
                }
            }
            // The contact backup starts after the loop whether or not any device name matched the
            // returned URI.
            List<Constant.FileType> backupList = new ArrayList<>();
            backupList.add(Constant.FileType.contact);
            BackUpUtil.startBackUp(this, backupList);
        }
    }
}
