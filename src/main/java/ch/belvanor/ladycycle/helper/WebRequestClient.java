package ch.belvanor.ladycycle.helper;

import a.aa;
import a.u;
import a.v;
import a.w;
import a.z;

import android.content.Context;
import android.util.Log;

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
    private static w httpClient = new w();

    public static final u jsonType = u.a("application/json; charset=utf-8");
    public static final u textType = u.a("application/text; charset=utf-8");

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
        v.a_2 requestBody = new v.a_2()
                .a(v.e)
                .a("ID", postParams.get("ID"))
                .a("configString", postParams.get("configString"))
                .a("email", postParams.get("email"))
                .a("country", postParams.get("country"))
                .a("language", postParams.get("language"))
                .a("languageselected", postParams.get("languageselected"))
                .a("countryselected", postParams.get("countryselected"));

        v form = requestBody.a();

        z request = new z.a_2()
                .a(downloadurl)
                .a(form)
                .a();

        // Blocks the calling thread until the response body is read in full, so it must not run on
        // the UI thread. Network failures surface as IOException.
        return httpClient.a(request).a().e().d();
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
        v postBodyCsv = new v.a_2()
                .a(v.e)
                .a("email", postParams.get("email"))
                .a("country", postParams.get("country"))
                .a("language", postParams.get("language"))
                .a("languageselected", postParams.get("languageselected"))
                .a("countryselected", postParams.get("countryselected"))
                .a("ID", postParams.get("ID"))
                .a("upload_date", postParams.get("upload_date"))
                .a("upload_time", postParams.get("upload_time"))
                .a("uploaded_file", "uploaded.csv",
                        aa.a(textType, csvFile))
                .a();

        z request = new z.a_2()
                .a(downloadurl)
                .a(postBodyCsv)
                .a();

        return httpClient.a(request).a().e().d();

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
        aa body = aa.a(jsonType, postParams);
        z request = new z.a_2()
                .a(downloadurl)
                .a(body)
                .a();

        return httpClient.a(request).a().e().d();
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
