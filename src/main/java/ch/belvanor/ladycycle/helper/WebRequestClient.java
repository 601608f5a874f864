package ch.belvanor.ladycycle.helper;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import ch.belvanor.ladycycle.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Can be used to exchange data with a server
 *
 */
public class WebRequestClient {

    /**
     * Lazily created by getInstance; nothing here guards against two threads creating it at once,
     * so more than one instance may be built.
     */
    private static WebRequestClient instance = null;

    private static String logTag = "WebRequestAPI";

    /**
     * One client shared by every instance and every request.
     */
    private static OkHttpClient httpClient = new OkHttpClient();

    public static final MediaType jsonType = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType textType = MediaType.parse("application/text; charset=utf-8");

    /**
     * Base address of the report server, ending in "/": the preference "reportserver" when set,
     * else the string resource report_server_url.
     */
    public static String getServerUrl(Context context) {
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString("reportserver", "");
        return url.length() > 0 ? url : context.getString(R.string.report_server_url);
    }

    /**
     * Sends the users profile data to the server
     * @param downloadurl Server address
     * @param postParams Data arranged as a Map (ID, configString, countryselected, languageselected, language, country, email)
     * @return Communication result
     * @throws IOException Load problem during data exchange
     */
    public String submitProfile(String downloadurl, HashMap<String, String> postParams) throws IOException {
        // Multipart form body. Every field is read from the map by key, so a missing key yields
        // null for that part.
        MultipartBody.Builder requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("ID", postParams.get("ID"))
                .addFormDataPart("configString", postParams.get("configString"))
                .addFormDataPart("email", postParams.get("email"))
                .addFormDataPart("country", postParams.get("country"))
                .addFormDataPart("language", postParams.get("language"))
                .addFormDataPart("languageselected", postParams.get("languageselected"))
                .addFormDataPart("countryselected", postParams.get("countryselected"));

        MultipartBody form = requestBody.build();

        Request request = new Request.Builder()
                .url(downloadurl)
                .post(form)
                .build();

        // Blocks the calling thread until the response body is read in full, so it must not run on
        // the UI thread. Network failures surface as IOException.
        return httpClient.newCall(request).execute().body().string();
    }


    /**
     * Uploads the data history as CSV file to the server
     * @param downloadurl Server URL
     * @param postParams Server parameters (ID, email, country, language, languageselected, countryselected, upload_time, upload_date)
     * @param csvFile File with the cycle data
     * @return Communication result
     * @throws IOException Load problem during data exchange
     */
    public String uploadSurveyCsv(String downloadurl, HashMap<String, String> postParams, File csvFile) throws IOException {

        // The same profile fields as submitProfile plus the upload date and time. The CSV file is
        // attached under a fixed part name and file name, whatever the local file is called.
        MultipartBody postBodyCsv = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("email", postParams.get("email"))
                .addFormDataPart("country", postParams.get("country"))
                .addFormDataPart("language", postParams.get("language"))
                .addFormDataPart("languageselected", postParams.get("languageselected"))
                .addFormDataPart("countryselected", postParams.get("countryselected"))
                .addFormDataPart("ID", postParams.get("ID"))
                .addFormDataPart("upload_date", postParams.get("upload_date"))
                .addFormDataPart("upload_time", postParams.get("upload_time"))
                .addFormDataPart("uploaded_file", "uploaded.csv",
                        RequestBody.create(textType, csvFile))
                .build();

        Request request = new Request.Builder()
                .url(downloadurl)
                .post(postBodyCsv)
                .build();

        return httpClient.newCall(request).execute().body().string();

    }

    /**
     * Send data as json to the downloadurl. Used to send the entered data to the server
     * @param downloadurl URL where the data is send
     * @param postParams JSON string with the user data (ID, email...)
     * @return Communication result
     * @throws IOException Load problem during data exchange
     */
    public String postJson(String downloadurl, String postParams)
            throws IOException {

        // The string is sent as given under the JSON media type and is not checked to be valid
        // JSON.
        RequestBody body = RequestBody.create(jsonType, postParams);
        Request request = new Request.Builder()
                .url(downloadurl)
                .post(body)
                .build();

        return httpClient.newCall(request).execute().body().string();
    }


    /**
     * The context argument is not used. If construction throws, the error is logged and null is
     * returned, so callers must handle a null result.
     */
    public static WebRequestClient getInstance(Context context){
        if(instance == null){
            try{

                instance = new WebRequestClient();

            }catch(Exception e){
                Log.e(logTag, e.getMessage());
            }
        }
        return instance;
    }


}
