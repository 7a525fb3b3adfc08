/*
 * Shows the start screen where the user picks a vehicle mode, with an optional advert laid over
 * it. On creation it shows the app version, wires the four mode buttons and the skip button, and
 * starts loading an XML advert descriptor in the background. When loading ends, loadFinishRunnable
 * either hides the advert or loads its image and starts a countdown that updates each second and
 * hides the advert at zero. Choosing a mode stores the mode and its icon in the application
 * object, leaves the welcome screen and cancels the countdown.
 */
package zalronia.venom.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import zalronia.venom.MainActivity;
import zalronia.venom.R;
import zalronia.venom.TrillionApplication;
import zalronia.venom.entity.WelcomeData;
import zalronia.venom.utils.AppUtils;
import zalronia.venom.utils.LogUtil;
import zalronia.venom.utils.NormalLoadPicture;

public class WelcomeFragment extends Fragment {
    private String TAG = WelcomeFragment.class.getSimpleName();
    private WelcomeData welcomeData;
    private TextView adTimeOutText;
    private TextView adSkipBtn;
    private AdCountDownTimer adCountDownTimer;
    private ImageView welcomeImage;
    private TextView versionText;
    /**
     * Default descriptor location used when no override is set.
     */
    private final String adUrl = "http://adserver.example/tillium/advertise.xml";
    private View adLayout;

    public WelcomeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);
        welcomeImage = view.findViewById(R.id.welcomeImage);
        adTimeOutText = view.findViewById(R.id.adTimeOutText);
        adSkipBtn = view.findViewById(R.id.adSkipBtn);
        adLayout = view.findViewById(R.id.adLayout);
        versionText = view.findViewById(R.id.versionText);
        versionText.setText("v"+ AppUtils.getVersionName(getActivity()));
        // The countdown text and skip button stay hidden until the advert image starts loading.
        adTimeOutText.setVisibility(View.GONE);
        adSkipBtn.setVisibility(View.GONE);
        adSkipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping only hides the advert layer; the countdown goes on until it finishes or
                // a mode is chosen.
                adLayout.setVisibility(View.GONE);
            }
        });

        view.findViewById(R.id.selectCarBtn).setOnClickListener(selectModeClickListener);
        view.findViewById(R.id.selectUtvBtn).setOnClickListener(selectModeClickListener);
        view.findViewById(R.id.selectMotorcycleBtn).setOnClickListener(selectModeClickListener);
        view.findViewById(R.id.selectMarineBtn).setOnClickListener(selectModeClickListener);

        loadWelcomeData();
        return view;
    }

    /**
     * Fetches the advert descriptor off the main thread (the system property "adUrl" may point it
     * elsewhere) and runs loadFinishRunnable with it on the main thread. A failed fetch or parse
     * leaves welcomeData null, so the runnable shows no advert.
     */
    private void loadWelcomeData() {
        Observable.just(System.getProperty("adUrl", adUrl))
                .subscribeOn(Schedulers.io())
                .map(new Func1<String, WelcomeData>() {
                    @Override
                    public WelcomeData call(String url) {
                        try {
                            return readWelcomeData(url);
                        } catch (Exception e) {
                            // Wrapping the checked exception lets RxJava route it to the error
                            // action below.
                            throw new RuntimeException(e);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<WelcomeData>() {
                    @Override
                    public void call(WelcomeData data) {
                        welcomeData = data;
                        loadFinishRunnable.run();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        LogUtil.e(TAG, "load advert failed: " + throwable.getMessage());
                        // Running the finish step on failure too means the advert layer is hidden
                        // rather than left as the layout first set it.
                        loadFinishRunnable.run();
                    }
                });
    }

    /** The descriptor holds one element per WelcomeData field, named as the field. */
    private WelcomeData readWelcomeData(String url) throws Exception {
        WelcomeData data = new WelcomeData();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The stream is closed by the try block and the connection is disconnected in finally,
        // even when parsing throws.
        try (InputStream in = connection.getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "utf-8");
            // Only start tags are examined, and tags with other names are skipped. nextText moves
            // the parser to the matching end tag.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                switch (parser.getName()) {
                    case "name":
                        data.name = parser.nextText().trim();
                        break;
                    case "version":
                        data.version = parser.nextText().trim();
                        break;
                    case "isOpen":
                        data.isOpen = Boolean.parseBoolean(parser.nextText().trim());
                        break;
                    case "timeout":
                        // A timeout that is not a whole number throws here and fails the whole
                        // load.
                        data.timeout = Integer.parseInt(parser.nextText().trim());
                        break;
                    case "url":
                        data.url = parser.nextText().trim();
                        break;
                }
            }
        } finally {
            connection.disconnect();
        }
        return data;
    }


    public boolean onBackPressed(){
        LogUtil.e(TAG,"onBackPressed ()");
        return true;
    }

    private View.OnClickListener selectModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toSelectMode(v);
        }
    };

    private void startAdCountDown(long millisInFuture) {
        // The extra 120 ms keeps a slightly late tick from losing a second to integer division.
        // For example, a 5 s timeout runs for 5120 ms, so the first tick still shows 5.
        adCountDownTimer = new AdCountDownTimer(millisInFuture + 120, 1000);
        adCountDownTimer.start();
    }

    private void releaseAdCountDown() {
        if (adCountDownTimer != null) {
            adCountDownTimer.cancel();
            adCountDownTimer = null;
        }
    }

    private void toSelectMode(View view){
        int carModeResId = 0;
        // If the view matches none of the four buttons, the mode stays 1 and the icon id stays 0.
        int carMode = 1;
        switch (view.getId()){
            case R.id.selectCarBtn:
                carMode = 0;
                carModeResId = R.mipmap.icon_mode_car;
                break;
            case R.id.selectUtvBtn:
                carMode = 1;
                carModeResId = R.mipmap.icon_mode_utv;
                break;
            case R.id.selectMotorcycleBtn:
                carMode = 2;
                carModeResId = R.mipmap.icon_mode_motorcycle;
                break;
            case R.id.selectMarineBtn:
                carMode = 3;
                carModeResId = R.mipmap.icon_mode_marine;
                break;
        }
        ((TrillionApplication)getActivity().getApplication()).carModeResId = carModeResId;
        ((TrillionApplication)getActivity().getApplication()).carMode = carMode;
        // Inside MainActivity the welcome fragment is popped and the page refreshed; from any
        // other host a new MainActivity is started and the host finishes.
        if(getActivity() instanceof MainActivity){
            //hide welcome
            LogUtil.e(TAG,"toSelectMode MainActivity");
            getFragmentManager().popBackStack();
            ((MainActivity) getActivity()).refreshPage();
            MainActivity.isWelcomePageShow = false;
        }else {
            startActivity(new Intent(getActivity(),MainActivity.class));
            getActivity().finish();
        }
        // The countdown is cancelled so its ticks can't update views once the welcome screen is
        // gone.
        releaseAdCountDown();
    }



    Runnable loadFinishRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The advert is shown only when a descriptor was loaded and its isOpen element read
            // true.
            if(welcomeData!=null&&welcomeData.isOpen){
                NormalLoadPicture normalLoadPicture = new NormalLoadPicture();
                normalLoadPicture.getPicture(welcomeData.url, welcomeImage,
                        new NormalLoadPicture.LoadPictureListener() {
                            @Override
                            public void startLoad() {
                                adTimeOutText.setVisibility(View.VISIBLE);
                                adSkipBtn.setVisibility(View.VISIBLE);
                                adTimeOutText.setText(String.valueOf(welcomeData.timeout));
                                // The timeout is in seconds, so 5 shows "5" and starts a countdown
                                // of 5000 ms.
                                startAdCountDown(welcomeData.timeout * 1000);
                                adLayout.setVisibility(View.VISIBLE);
                            }
                        });
            }else{
                adLayout.setVisibility(View.GONE);
            }
        }
    };


    class AdCountDownTimer extends CountDownTimer {
        public AdCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // At the end the counter reads 0 and the advert layer hides itself.
            adTimeOutText.setText(String.valueOf(0));
            adLayout.setVisibility(View.GONE);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division rounds down, so 4900 ms left shows 4.
            adTimeOutText.setText(String.valueOf(millisUntilFinished / 1000));
        }
    }






}
