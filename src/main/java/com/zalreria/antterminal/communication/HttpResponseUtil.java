package com.zalreria.antterminal.communication;

import com.zalreria.antterminal.Exceptions.CustomException;
import com.google.gson.Gson;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Helper class for translating/extraction result obtained from server to proper class through JSON
 */
public class HttpResponseUtil {
    /**
     * JSON from response, parse it into to passed class
     * @param <T> any class we want to convert response to
     * @param httpResponse response from server
     * @param classOf class into which the JSON will be converted
     * @return null if response has no entity or server reported an error, otherwise Object of specific class passed
     * @throws CustomException if JSON could not be converted
     */
    public static <T> T extractResult(HttpResponse httpResponse, Class<T> classOf)
            throws Exception
    {
        HttpEntity entity = httpResponse.getEntity();
        T result = null;

        if (entity == null) return result;
        // Reads the whole entity; the response body cannot be read again after this.
        String json = EntityUtils.toString(entity);

        // A body with a top-level Error key yields null, not an exception.
        if (!isErrorOnServer(json))
        {
            Gson gson = new Gson();
            try {
                result = gson.fromJson(json, classOf);
            } catch (Exception e) {
                // Gson failures are wrapped, with the raw body included and its angle brackets
                // blanked.
                throw new CustomException("GSON EXCEPTION BECAUSE: " + CommonFunctions.CleanXmlMessage(json), e);
            }
        }

        return result;
    }

    public static String getJsonResult(HttpResponse httpResponse) throws Exception{
        HttpEntity entity = httpResponse.getEntity();
        String json;

        if(entity != null){
            json = EntityUtils.toString(entity);

            if(!isErrorOnServer(json)){
                return json;
            }
        }

        // Null for both a missing entity and a server-reported error.
        return null;
    }
    public static boolean isErrorOnServer(String json)
    {
        boolean hasError = false;
        try
        {
            // A body that is not a JSON object, such as an array or plain text, counts as no
            // error.
            JSONObject j = new JSONObject(json);
            if (j.has("Error")) hasError = true;
        }
        catch (Exception e) { }

        return hasError;
    }
}
