package de.fraunhofer.fokus.fame.sand.model.configuration;

import android.os.Handler;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.fraunhofer.fokus.fame.sand.sandUtils.SandLog;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * This class represents what comes in the json sandconfiguration file.
 */
@JsonIgnoreProperties( ignoreUnknown = true )
public class SandConfiguration {
    private static final String TAG = "SandConfiguration";


    public interface DownloadSandConfigurationListener {
        /**
         * This method will be called after finishing to download the Sand Configuration file. It is posted to the
         * handler of this class, so it runs on the thread that loaded this class.
         *
         * @param sandConfiguration
         *          The downloaded sand configuration or '{@code null}' if there is no body or the download failed
         * @param exception
         *          Exception which occurred during the download ({@code null} in case of an success)
         */
        void onFinish ( SandConfiguration sandConfiguration, Exception exception );
    }

    // http client to download the sandconfiguration json and handler to deliver the result.
    private final static OkHttpClient httpClient = new OkHttpClient ();
    /**
     * Created when the class is initialized, so it binds to the Looper of the thread that first
     * loads the class. That thread must have a Looper, or the Handler constructor throws.
     */
    private final static Handler handler = new Handler ();


    // @JsonIgnore signalize that this field should not be serialized or deserialized
    @JsonIgnore
    public String jsonString;

    @JsonProperty
    public Configuration configuration = null;

    @JsonProperty
    public LimiterData limiterData = null;

    /**
     * These defaults remain when the JSON leaves the key out: mcdnType "DNS", both flags true.
     */
    @JsonProperty
    public String mcdnType = "DNS";

    @JsonProperty
    public Reporting[] reporting;

    @JsonProperty
    public boolean SANDEnabled = true;

    @JsonProperty
    public boolean SANDDebug = true;

    @JsonProperty("av_content_id")
    public String avContentID = null;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SandConfiguration)) return false;
        SandConfiguration that = (SandConfiguration) o;
        // jsonString takes part in equality even though JSON mapping skips it. A freshly parsed
        // instance has it null.
        return Objects.equals(jsonString, that.jsonString) &&
                SANDEnabled == that.SANDEnabled &&
                SANDDebug == that.SANDDebug &&
                Arrays.equals(reporting, that.reporting) &&
                Objects.equals(configuration, that.configuration) &&
                Objects.equals(limiterData, that.limiterData) &&
                Objects.equals(mcdnType, that.mcdnType) &&
                Objects.equals(avContentID, that.avContentID);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(jsonString, configuration, limiterData, mcdnType, SANDEnabled, SANDDebug, avContentID);
        result = 31 * result + Arrays.hashCode(reporting);
        return result;
    }

    /**
     * Downloads the metrics json file from a given URL and parses it into a SandConfiguration object.
     *
     * @param url
     *            URL to the metrics configuration.
     * @param downloadSandConfigurationListener
     *            callback receiving the downloaded SandConfiguration
     *
     */
    public static void downloadSandConfiguration (final String url, final DownloadSandConfigurationListener downloadSandConfigurationListener ) {
        // A malformed url makes the builder throw here, outside the try, so the caller gets the
        // exception instead of the listener.
        final Request request = new Request.Builder ().url ( url ).build ();
        Call call = httpClient.newCall ( request );

        try {

            // Makes an asynchronous request to download the Sandconfiguration
            call.enqueue ( new Callback () {


                @Override
                public void onResponse ( final Call call, final Response response ) {
                    // Reading and parsing run on OkHttp's thread, off the main thread; only the
                    // listener is posted, so it is always called on the handler's thread.
                    try {
                        ResponseBody responseBody = response.body ();
                        if ( responseBody == null ) {
                            // A missing body is reported as a null configuration with no
                            // exception.
                            handler.post ( () -> downloadSandConfigurationListener.onFinish ( null, null ) );
                            return;
                        }
                        String json = responseBody.string();
                        responseBody.close ();
                        ObjectMapper objectMapper = new ObjectMapper();

                        // Any response body is parsed whatever the HTTP status. Malformed JSON
                        // raises a Jackson exception, which is an IOException and lands in the
                        // catch below.
                        SandConfiguration sandConfiguration = objectMapper.readValue(json, SandConfiguration.class );
                        handler.post ( () -> downloadSandConfigurationListener.onFinish ( sandConfiguration, null ) );
                    } catch ( IOException e ) {
                        e.printStackTrace ();
                        // Read and parse failures reach the listener with a null
                        // configuration.
                        handler.post ( () -> downloadSandConfigurationListener.onFinish ( null, e ) );
                    }
                }

                @Override
                public void onFailure ( Call call, final IOException e ) {
                    // Network failures are delivered on the handler thread too, so the listener
                    // never runs on an OkHttp thread.
                    handler.post ( () -> downloadSandConfigurationListener.onFinish ( null, e ) );
                }
            } );
        } catch ( Exception e ) {
            // Catches exceptions thrown by enqueue itself and reports them on the handler thread,
            // like the other outcomes.
            handler.post ( () -> {
                if ( e.getMessage () != null ) SandLog.d ( TAG, e.getMessage () );
                downloadSandConfigurationListener.onFinish ( null, e );
            } );
        }
    }
}
