/*
 * Retrofit interface in which every call POSTs a raw string body to the same path. The path
 * therefore cannot tell the operations apart; only the request body can. Each method differs only
 * in the type its response body is converted into.
 */
package me.bratalor.wahoovpn;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

interface ApiService {

    /**
     * The leading slash makes Retrofit resolve this path from the host root of the base URL,
     * dropping any path part the base URL has.
     */
    public static final String url =  "/android_server_v6.php";

    @POST(url)
    Call<CreatePaid_Response> CreatePaid(@Body String requestJson);

    @POST(url)
    Call<GetVPNInfo_Response> GetVPNInfo(@Body String requestJson);

    @POST(url)
    Call<GetVersion_Response> GetVersion(@Body String requestJson);

    @POST(url)
    Call<LoginUser_Response> LoginUser(@Body String requestJson);

    @POST(url)
    Call<GetProducts_Response> GetProducts(@Body String requestJson);

    @POST(url)
    Call<GetNas_Response> GetNas(@Body String requestJson);

    @POST(url)
    Call<share2invite_Response> share2invite(@Body String requestJson);
    @POST(url)
    Call<PaypalConfirm_Response> PaypalConfirm(@Body String requestJson);

    @POST(url)
    Call<StripeConfirm_Response> StripeConfirm(@Body String requestJson);

    @POST(url)
    Call<DxpayPrepare_Response> DxpayPrepare(@Body String requestJson);

    @POST(url)
    Call<DxpayConfirm_Response> DxpayConfirm(@Body String requestJson);

    //updateEmail
    @POST(url)
    Call<updateEmail_Response> updateEmail(@Body String requestJson);
}
