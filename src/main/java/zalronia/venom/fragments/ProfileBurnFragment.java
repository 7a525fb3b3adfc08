/*
 * Lets the user pick a device preset slot from a list and writes the current profile into it as a
 * command sequence that advances one reply at a time. A tapped row opens a name dialog.
 * writeFileToDevice then resets the counters and sends the first control step, and every later
 * send happens only when receiveDataReceiver delivers a one-byte reply. handleSaveProcess walks
 * currentStep from 1 to 10. Three list senders stream settings commands, name-struct packages and
 * coefficient-file packages, and each advances the step when its list runs out. handleSaveResult
 * ends each run that reaches a reply: it marks the slot occupied or puts back its previous name,
 * then refreshes the list.
 */
package zalronia.venom.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import zalronia.venom.R;
import zalronia.venom.TrillionApplication;
import zalronia.venom.dsp.DspCeoff;
import zalronia.venom.entity.Bypass;
import zalronia.venom.entity.Channel;
import zalronia.venom.entity.FilterType;
import zalronia.venom.entity.Profile;
import zalronia.venom.manager.SendManager;
import zalronia.venom.utils.ByteUtils;
import zalronia.venom.utils.LogUtil;
import zalronia.venom.utils.ToastUtil;

/**
 * 保存配置文件
 */

public class ProfileBurnFragment extends BaseFragment {

    private static final String TAG = ProfileBurnFragment.class.getSimpleName();
    private ProfileBurnAdapter adapter;
    private ListView profileList;
    private ProgressDialog progressDialog;
    private Profile profile;
    private DspCeoff dspCeoff;
    private SendManager sendManager;
    /**
     * Sum of all settings-command lengths, less four bytes per command; step 2 sends it to the
     * device.
     */
    private int totalDSPLength;
    /**
     * Byte length of the whole packaged name struct before splitting; step 5 sends it.
     */
    private int totalDspNameLength;
    /**
     * Byte length of the whole coefficient struct before splitting; step 8 sends it.
     */
    private int totalFileLength;
    /**
     * Slot index of the running save. Step 1 and step 6 send it, and it indexes prNameArray and
     * presentOccupy in handleSaveResult.
     */
    private int currentPosition;
    /**
     * While true, row clicks are ignored and a write-exception broadcast ends the save as failed.
     */
    private boolean isInSaveProcess;
    /**
     * Slot name from before this save, written back by handleSaveResult when the save fails.
     */
    private String oldName;

    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            LogUtil.d(TAG, "onItemClick position=" + position);
            if(!isInSaveProcess && position>0){
                // The header row takes list position 0, so rows start at 1, and each car mode owns
                // two consecutive slots. For example, carMode 1 and list position 2 give slot
                // 1*2+(2-1) = 3.
                position = carMode*2+(position-1);
                showSaveFileDialog(position);
            }
        }
    };

    /**
     * Control step whose reply handleSaveProcess expects next. Single-command steps bump it
     * themselves; list steps leave that to their sender when the list is used up.
     */
    private int currentStep= 1;
    private ArrayList<byte[]> otherCommands = new ArrayList<byte[]>();
    private ArrayList<byte[]> fileCommands = new ArrayList<byte[]>();
    private ArrayList<byte[]> dspNameCommands = new ArrayList<byte[]>();
    /**
     * Each list index starts at -1 because its sender increments before reading, so the first send
     * is item 0.
     */
    private int currOtherIndex=-1;
    private int totalDspCommand =0;
    private int currFileIndex=-1;
    private int currDspNameIndex=-1;
    private int totalFileCommand=0;
    private int totalDspNameCommand =0;
    private int carMode = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_profile_burn,container,false) ;
        profileList = (ListView) view.findViewById(R.id.profile_burn_list);

        // The header reuses the row layout, so its title and status columns line up with the rows
        // below.
        View headerView = inflater.inflate(R.layout.item_profile_burn, null) ;
        ((TextView)headerView.findViewById(R.id.profile_title)).setText(R.string.activity_profile_burn_list_header_title);
        ((TextView)headerView.findViewById(R.id.profile_status)).setText(R.string.activity_profile_burn_list_header_status);
        profile = venomFragmentListener.getCurrentProfile();
        // Read once here; the click mapping uses this copy, while the adapter reads the
        // application's value directly.
        carMode = ((TrillionApplication)getActivity().getApplication()).carMode;
        profileList.addHeaderView(headerView);
        adapter =  new ProfileBurnAdapter();
        profileList.setAdapter(adapter);
        profileList.setOnItemClickListener(listener);

        // Creates the progress dialog and registers the reply receiver, which onDestroy
        // unregisters.
        initValue();
        return view;
    }

    private void initValue(){
        isInSaveProcess = false;
        sendManager = SendManager.getInstance();
        progressDialog = new ProgressDialog(getActivity());
        // Not cancelable, so the dialog stays up until handleSaveResult dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.fragment_home_write_device_progress));

        IntentFilter filter = new IntentFilter();
        filter.addAction("zalronia.venom.action.RECEIVER_DATA");
        filter.addAction("zalronia.venom.action.WRITE_EXCEPTION");
        getActivity().registerReceiver(receiveDataReceiver,filter);

    }

    @Override
    public ToolbarViewHolder getToolBarViewHolder() {
        ToolbarViewHolder toolbarViewHolder = new ToolbarViewHolder();
        toolbarViewHolder.isShareEnabled=false;
        toolbarViewHolder.navigationButtonTextId = R.string.toolbar_back_button_text;
        toolbarViewHolder.titleId = R.string.activity_profile_burn_title;
        toolbarViewHolder.isChangePwShow = true;
        return toolbarViewHolder;
    }


    private class ProfileBurnViewHolder{
        TextView profileTitle;
        TextView profileStatus;
    }


    private class ProfileBurnAdapter  extends BaseAdapter {

        /**
         * Both arrays are read once at construction and reloaded only by notifyData. getView
         * indexes them by adapter position, which does not count the header row.
         */
        String[] profileNameList = profile.getProfileNames(TrillionApplication.get().carMode);
        int[] presentOccupyList = profile.getPresentOccupy(TrillionApplication.get().carMode);

        @Override
        public int getCount() {
            return profileNameList.length;
        }

        public void notifyData() {
            profileNameList = profile.getProfileNames(TrillionApplication.get().carMode);
            presentOccupyList = profile.getPresentOccupy(TrillionApplication.get().carMode);
            notifyDataSetChanged();
        }

        @Override
        public Object getItem(int position) {
            return profileNameList[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ProfileBurnViewHolder holder;
            if(convertView == null){
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_profile_burn, parent, false);
                holder = new ProfileBurnViewHolder();
            }else{
                holder = (ProfileBurnViewHolder) convertView.getTag() ;
            }
            holder.profileTitle = (TextView)convertView.findViewById(R.id.profile_title);
            holder.profileStatus = (TextView)convertView.findViewById(R.id.profile_status);
            holder.profileTitle.setText(profileNameList[position]);
            // A zero occupancy shows the not-saved label; handleSaveResult sets the slot's entry
            // to 1 after a successful write.
            holder.profileStatus.setText(presentOccupyList[position] == 0 ?
                    R.string.activity_profile_burn_status_not_saved :
                    R.string.activity_profile_burn_status_saved);
            convertView.setTag(holder);
            return convertView;
        }
    }


    private void writeFileToDevice(String fileName,int position){

        LogUtil.d(TAG, "writeFileToDevice position=" + position);
        // A negative slot means no slot was chosen, so nothing changes.
        if(position<0){
            return;
        }
        // An empty name becomes "MEM" plus the 1-based slot, for example "MEM3" for slot index 2.
        if(TextUtils.isEmpty(fileName))
            fileName = "MEM"+(position+1);

        // The new name goes into the profile before any command is sent, and oldName lets
        // handleSaveResult restore it if the save fails.
        oldName = profile.prNameArray[position];
        profile.prNameArray[position] = fileName;
        //验证握手成功才发指令
        if (!sendManager.handShake) {
            return;
        }

        // Every length, index and the step are reset so a second save can't carry on from the
        // previous run's values.
        totalDSPLength = 0;
        totalFileLength = 0;
        totalDspNameLength =0;
        totalDspNameCommand =0;
        currOtherIndex=-1;
        currFileIndex=-1;
        currDspNameIndex =-1;
        currentStep = 1;
        currentPosition = position;
        isInSaveProcess = true;
        progressDialog.show();
        sendStep1Command();
    }

    private void sendStep1Command(){

        // Step 1 carries the target slot as a byte. Its reply arrives with TYPE_WRITE_DEVICE and
        // enters handleSaveProcess at step 1.
        byte[] step1Command = commandManager.getStep1Command((byte)currentPosition);
        sendManager.sendNeedReturn(step1Command, SendManager.TYPE_WRITE_DEVICE);
    }

    private void handleSaveProcess(byte returns){
        LogUtil.d(TAG, "handleSaveProcess:returns:" + ByteUtils.getHexString(returns) + ", currentStep=" + currentStep);
        // 0x00 is the failure reply and -1 is 0xFF as a signed byte, taken as success. Any other
        // byte also ends the save as failed.
        if(returns == 0x00){
            //命令执行失败
            handleSaveResult(false);
            return;
        }else if(returns == -1){
            //命令执行成功，继续下一步
            switch(currentStep){
                case 1:
                    // step 2 to send dsp command
                    dspCeoff = profile.buildWriteStruct();
                    //转换为命令集
                    getAllSettingsCommand(profile);
                    // Passing -1 as if it were a success reply moves the sender's index from -1 to
                    // 0 and sends the first command.
                    sendOtherCommand((byte)-1);
                    break;
                case 2:
                    byte data[] = commandManager.getStep2Command(totalDSPLength);
                    sendManager.sendNeedReturn(data, SendManager.TYPE_WRITE_DEVICE);
                    currentStep++;
                    break;
                case 3:
                    data = commandManager.getStep3Command(9);
                    sendManager.sendNeedReturn(data, SendManager.TYPE_WRITE_DEVICE);
                    currentStep++;
                    break;
                case 4:
                    // step 4 to send profile name command
                    getDspNamesFilePackageCommand();
                    sendDspNamesCommand((byte)-1);
                    break;
                case 5:
                    // The same builder serves step 5 with the name length and step 8 with the
                    // coefficient-file length.
                    data = commandManager.getStep5Command(totalDspNameLength);
                    sendManager.sendNeedReturn(data, SendManager.TYPE_WRITE_DEVICE);
                    currentStep++;
                    break;
                case 6:
                    data = commandManager.getStep6Command(currentPosition);
                    sendManager.sendNeedReturn(data, SendManager.TYPE_WRITE_DEVICE);
                    currentStep++;
                    break;
                case 7:
                    getFilePackageCommand();
                    sendFileCommand((byte)-1);
                    break;
                case 8:
                    data = commandManager.getStep5Command(totalFileLength);
                    sendManager.sendNeedReturn(data, SendManager.TYPE_WRITE_DEVICE);
                    currentStep++;
                    break;
                case 9:
                    data = commandManager.getStep8Command();
                    sendManager.sendNeedReturn(data, SendManager.TYPE_WRITE_DEVICE);
                    currentStep++;
                    break;
                // Reached only through the reply to the step-9 command, so every earlier stage has
                // been acknowledged.
                case 10:
                    //写入PR的状态列表
                    handleSaveResult(true);
                    break;
                default:
                    handleSaveResult(false);
                    break;
            }
        }else{
            handleSaveResult(false);
        }
    }

    /**
     * Only single-byte replies are handled. The order type chooses which sender or step receives
     * the byte: 35 settings, 36 coefficient file, 37 names, 38 control steps. A write exception
     * ends a running save as failed; with no save running it is ignored.
     */
    private BroadcastReceiver receiveDataReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if(action.equals("zalronia.venom.action.RECEIVER_DATA")){
                byte[] data = intent.getByteArrayExtra("data");
                int orderType = intent.getIntExtra("orderType", 0);
                // Replies of any other length are dropped without ending the save.
                if(data == null || data.length!=1){
                    return;
                }
                switch(orderType){
                    case SendManager.TYPE_OTHER_COMMAND:
                        sendOtherCommand(data[0]);
                        break;
                    case SendManager.TYPE_FILE_COMMAND:
                        sendFileCommand(data[0]);
                        break;
                    case SendManager.TYPE_DSP_NAME_COMMAND:
                        sendDspNamesCommand(data[0]);
                        break;
                    case SendManager.TYPE_WRITE_DEVICE:
                        handleSaveProcess(data[0]);
                        break;
                    default:
                        break;
                }

            }else if(action.equals("zalronia.venom.action.WRITE_EXCEPTION") && isInSaveProcess){
                handleSaveResult(false);
            }
        }
    };

    private void sendOtherCommand(byte returns){
        // Each call stands for one reply. It increments the index, then either sends the command
        // at that index or, once the index reaches totalDspCommand, advances currentStep and
        // re-enters handleSaveProcess as if that step had been acknowledged. With 15 commands, the
        // first call sends item 0, and the 15th success reply moves on to step 2.
        currOtherIndex++;
        LogUtil.d(TAG, "sendOtherCommand:returns:" + ByteUtils.getHexString(returns) +
                ",currOtherIndex=" + currOtherIndex);

        if(returns == 0x00){
            handleSaveResult(false);
        }else if(returns == -1){
            if(currOtherIndex>=totalDspCommand){
                currentStep++;
                handleSaveProcess((byte)-1);
            }else{
                sendManager.sendNeedReturn(otherCommands.get(currOtherIndex),
                        SendManager.TYPE_OTHER_COMMAND);
            }
        }
    }

    /**
     * Works the same way as sendOtherCommand, but for the 64-byte coefficient-file packages, with
     * order type 36.
     */
    private void sendFileCommand(byte returns){

        currFileIndex++;
        LogUtil.d(TAG, "sendFileCommand:returns:" + ByteUtils.getHexString(returns) +
                ",currFileIndex=" + currFileIndex);

        if(returns == 0x00){
            handleSaveResult(false);
        }else if(returns == -1){
            // An empty coefficient file gives zero packages, so the first call moves straight to
            // step 8.
            if(currFileIndex>=totalFileCommand){
                currentStep++;
                handleSaveProcess((byte)-1);
            }else{
                sendManager.sendNeedReturn(fileCommands.get(currFileIndex),
                        SendManager.TYPE_FILE_COMMAND);
            }
        }


    }

    /**
     * Works the same way as sendOtherCommand, but for the packaged name struct, with order type
     * 37.
     */
    private void sendDspNamesCommand(byte returns){

        currDspNameIndex++;
        LogUtil.d(TAG, "sendDspNameCommand:returns:" + ByteUtils.getHexString(returns) +
                ",currDspNameIndex=" + currDspNameIndex);

        if(returns == 0x00){
            handleSaveResult(false);
        }else if(returns == -1){
            // The step is advanced here, not in handleSaveProcess case 4, so step 5 runs only
            // after the last name package is acknowledged.
            if(currDspNameIndex>= totalDspNameCommand){
                currentStep++;
                handleSaveProcess((byte)-1);
            }else{
                sendManager.sendNeedReturn(dspNameCommands.get(currDspNameIndex),
                        SendManager.TYPE_DSP_NAME_COMMAND);
            }
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initValue; without it the receiver would outlive the
        // fragment.
        getActivity().unregisterReceiver(receiveDataReceiver);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onFragmentSelectedChange(boolean isSelected) {

    }

    private void handleSaveResult(boolean isSuccess){

        // On success the slot is marked occupied and the whole profile is handed to the listener
        // to be stored. On failure only the slot name is rolled back.
        if(isSuccess){
            ToastUtil.ToastLong(getActivity(), R.string.fragment_home_save_file_success_toast);
            //将该position对应的占用状态设置为1，表明已被写入设备PR存储区
            profile.presentOccupy[currentPosition] = 1;
            venomFragmentListener.saveCurrentProfile(profile);
        }else{
            profile.prNameArray[currentPosition] = oldName;
            ToastUtil.ToastLong(getActivity(), R.string.fragment_home_save_file_failed_toast);
        }
        // Reloading the adapter shows the new name and status after success, or the previous name
        // after failure.
        adapter.notifyData();
        isInSaveProcess = false;

        dismissProcess();

        progressDialog.dismiss();
    }

    private void getAllSettingsCommand(Profile profile){

        otherCommands.clear();
        totalDSPLength =0;
        // step 1 to enable EQ

        otherCommands.add(commandManager.enableEqCmd(profile.eqBypass==Bypass.BYPASS_ENABLE));

        // step 2 to send highpass lowpass gain delay eq per channel
        for(int i=0; i< profile.channels.length; i++){
            Channel channel = profile.channels[i];
            // Both crossover filters are always sent as Butterworth here, whatever else the
            // channel holds.
            otherCommands.add(commandManager.getHpfCmd(i,
                    (int) channel.crossover.getHPBypass(),
                    channel.crossover.getHPFs(),
                    (int)channel.crossover.getHPSlope(),
                    FilterType.BUTTER_WORTH
            ));
            otherCommands.add(commandManager.getLpfCmd(i,
                    (int) channel.crossover.getLPBypass(),
                    channel.crossover.getLPFs(),
                    (int)channel.crossover.getLPSlope(),
                    FilterType.BUTTER_WORTH
            ));
            otherCommands.add(commandManager.getGainCmd(i,
                    channel.gain,
                    channel.mute,
                    channel.phase
            ));
            otherCommands.add(commandManager.getDelayCmd(
                    i,
                    channel.delay
            ));
            //send Eq command
            for (int j=0; j<channel.eqArray.length; j++){
                otherCommands.add(commandManager.getEqCmd(i,
                        j+1, // eq start index with 1, while ui is 0
                        channel.eqArray[j].freq,
                        channel.eqArray[j].eqFactor,
                        channel.eqArray[j].eqGain
                ));
            }
        }
        // Counted after building, so sendOtherCommand knows when the settings list is used up.
        totalDspCommand = otherCommands.size();
        for (byte[] command : otherCommands) {
            // Each command adds its length less four. For example, commands of 10 and 12 bytes add
            // 6 + 8 = 14.
            totalDSPLength += command.length-4;
        }
        LogUtil.d(TAG, "getAllSettingsCommand finish totalDspCommand=" + totalDspCommand);
    }

    private void getDspNamesFilePackageCommand(){
        // The name struct goes through the same 64-byte splitter and package command as the
        // coefficient file.
        dspNameCommands.clear();
        byte[] dspNameStruct = commandManager.convertDspNameStructToByteArray(profile.buildDspNames());
        totalDspNameLength = dspNameStruct.length;
        // Split into 64-byte chunks, each wrapped by the same package command as the coefficient
        // file; the package count marks where sendDspNamesCommand stops.
        List<List<Byte>> packages = splitFilePackage(dspNameStruct);
        totalDspNameCommand = packages.size();
        for(List<Byte> tempList : packages){
            dspNameCommands.add(commandManager.getDspCeoffFilePackageCommand(tempList));
        }
        LogUtil.d("DspCommand", "totalDspNameLength=" + totalDspNameLength +
                ",totalDspNameCommand=" + totalDspNameCommand);
    }

    private void getFilePackageCommand(){

        fileCommands.clear();
        // Uses the dspCeoff built at step 1, so it must run after that step.
        byte[] fileStruct = commandManager.convertDspCeoffStructToByteArray(dspCeoff);
        totalFileLength = fileStruct.length;
        List<List<Byte>> packages = splitFilePackage(fileStruct);
        totalFileCommand = packages.size();
        for(List<Byte> tempList : packages){
            fileCommands.add(commandManager.getDspCeoffFilePackageCommand(tempList));
        }

        LogUtil.d("DspCommand", "totalFileLength=" + totalFileLength +
                ",totalFileCommand=" + totalFileCommand);
    }


    private List<List<Byte>> splitFilePackage( byte[] file) {

        int groupCount = 0;

        // Package count is the length divided by 64, rounded up. 128 bytes give 2 full packages;
        // 150 bytes give 3 packages of 64, 64 and 22; an empty array gives none.
        if (file.length % 64 == 0)
            groupCount = file.length / 64;
        else
            groupCount = file.length / 64 + 1;
        LogUtil.d(TAG, "split package size :" + groupCount + ", origin array length :" + file.length);
        List<List<Byte>> packageList = new ArrayList<List<Byte>>();
        int start = 0;
        for (int i = 0; i < groupCount; i++) {
            List<Byte> singlePackage = new ArrayList<Byte>();
            // The start bound keeps the last package short instead of reading past the array.
            for (int j = 0; j < 64 && start < file.length; j++, start++) {
                singlePackage.add(file[start]);
            }
            packageList.add(singlePackage);
        }
        return packageList;
    }

    //请输入文件名dialog
    @SuppressLint("RestrictedApi")
    private void showSaveFileDialog(final int position){

        AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(getActivity()) ;
        dialogbuilder.setCancelable(false);
        dialogbuilder.setTitle(getResources().getString(R.string.dialog_save_profile_name_title));
        View view = View.inflate(getActivity(), R.layout.dialog_save_profile_name, null);
        final AppCompatEditText editText = (AppCompatEditText) view.findViewById(R.id.fragment_home_save_file_edit);

        // Prefill order: the opened file's name, then the slot's current name; with neither set
        // the field is left empty and writeFileToDevice supplies a default.
        if(!TextUtils.isEmpty(profile.openFileName)){//如果有打开文件，名称默认为该文件名
            editText.setText(profile.openFileName);
        }else if(!TextUtils.isEmpty(profile.prNameArray[position])){
            editText.setText(profile.prNameArray[position]);
        }
        // dialog的左侧和右侧距离Activity边界的距离
        int paddingLR = getResources().getDimensionPixelOffset(R.dimen.toolbar_text_size);
        // dialog的顶部和底部距离Activity边界的距离
        int paddingTB = 0;
        // Left and right padding reuse the toolbar text size dimension; top and bottom stay zero.
        dialogbuilder.setView(view, paddingLR, paddingTB, paddingLR, paddingTB);
        dialogbuilder.setPositiveButton(R.string.dialog_password_confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                String fileName = editText.getText().toString();
                LogUtil.i(TAG,"file name :"+fileName);
                hideSoftKeyBoard();
                dialog.dismiss();
                // The position passed in is already the slot index worked out by the row click
                // listener.
                writeFileToDevice(fileName, position);
            }

        });
        dialogbuilder.setNegativeButton(R.string.dialog_password_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideSoftKeyBoard();
                dialog.dismiss();
            }

        });
        dialogbuilder.create().show();

    }

}
