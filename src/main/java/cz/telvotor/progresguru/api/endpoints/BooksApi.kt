/*
 * Describes the book catalogue calls as a Retrofit interface for BaseClient: the full audiobook
 * list, the profile's audiobooks and one book's detail looked up by slug.
 */
package cz.telvotor.progresguru.api.endpoints

import cz.telvotor.progresguru.api.BaseClient
import cz.telvotor.progresguru.api.response.BooksResponse
import cz.telvotor.progresguru.api.response.MyBooksResponse
import cz.telvotor.progresguru.api.response.V2.BookV2DetailResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

class BooksApi : BaseClient<BooksApi.Endpoints>() {

    override val endpointsClazz: Class<Endpoints>
        get() = Endpoints::class.java

    interface Endpoints {
        @GET("v1/app/audiobooks")
        fun getAvailableBooks(): Call<BooksResponse>

        @GET("v1/app/profile/audiobooks")
        fun getMyBooks(): Call<MyBooksResponse>

        /**
         * Retrofit URL-encodes the slug into the path, so a slug of "a b" is sent as a%20b.
         */
        @GET("v2/app/audiobooks/{name}")
        fun getDetail(
            @Path("name") bookSlug: String
        ): Call<BookV2DetailResponse>
    }
}
