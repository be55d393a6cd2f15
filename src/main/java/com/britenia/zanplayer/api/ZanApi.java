package com.britenia.zanplayer.api;

import com.britenia.zanplayer.api.model.BannerListModel;
import com.britenia.zanplayer.api.model.SongInfoModel;
import com.britenia.zanplayer.api.model.search.SearchRecommendModel;
import com.britenia.zanplayer.api.model.search.SearchSongRecommendItemModel;
import com.britenia.zanplayer.business.login.model.LoginHelper;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * api 接口
 */
public interface ZanApi {

    /**
     * banner 图片
     */
    @GET("plaza/banner?sid=9&minipro=1")
    Observable<BannerListModel> getBanner();


    /**
     * 获取歌曲信息
     */
    @GET("/song/info")
    Observable<SongInfoModel> getSongInfo(@Query("song_id") String song_id);



    /***
     * 查询推荐 搜索词
     *
     * @param pageNo pageNo 页码
     * @param pageSize pageSize 每页展示数量
     * @param q q 关键词
     */
    @GET("/search/recommendkeywords")
    Observable<SearchRecommendModel<SearchSongRecommendItemModel>> searchRecommendKeywords(@Query("page_no") int pageNo,
                                                                                           @Query("page_size") int pageSize,
                                                                                           @Query("q") String q);

    //    微信用户登录
    @GET("/user/wechatlogin")
    Observable<LoginHelper.LoginResponse> wechatLogin(@Query("code") String code);

    //    微信用户注册：未注册的微信用户注册
    @GET("/user/wechatreg")
    Observable<LoginHelper.LoginResponse> wechatRegister(@Query("openid") String openid,
                                  @Query("unionid") String unionid,
                                  @Query("nickname") String nickname,
                                  @Query("sex") int sex,
                                  @Query("headimgurl") String headimgurl,
                                  @Query("address") String address);

    //    微信用户绑定：已注册用户绑定到微信账号
    @GET("/user/wechatbind")
    Observable<LoginHelper.LoginResponse> wechatBind(@Query("code") String code,
                                  @Query("bduss") String bduss,
                                  @Query("token") String token);

}
