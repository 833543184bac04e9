package com.example.androidemptyproject.net.api

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 种花宝典内容接口：栏目、分类（植物）、文章、种植日历。
 *
 * A null query value is left out of the URL, so articles() can filter by module, by category or
 * by both.
 */
interface FlowerBaodianApiService {

    @GET("baodian/modules")
    suspend fun modules(): ApiResponse<List<FlowerModuleDto>>

    @GET("baodian/categories")
    suspend fun categories(@Query("module") moduleCode: String): ApiResponse<List<FlowerCategoryDto>>

    @GET("baodian/articles")
    suspend fun articles(
        @Query("module") moduleCode: String?,
        @Query("categoryId") categoryId: Int?,
        @Query("size") size: Int,
    ): ApiResponse<FlowerArticlePage>

    @GET("baodian/articles/{id}")
    suspend fun article(@Path("id") id: Int): ApiResponse<FlowerArticleDto>

    @GET("baodian/calendar")
    suspend fun calendar(
        @Query("module") moduleCode: String,
        @Query("region") region: String,
    ): ApiResponse<List<FlowerCalendarRowDto>>
}

/** 宝典栏目：wiki / care / flower_calendar / veg_calendar。 */
data class FlowerModuleDto(
    val code: String,
    val name: String,
    val subtitle: String,
    val sortOrder: Int,
)

/**
 * 栏目下的分类，即一种植物。parentTypeValue 是养护大类键（woody、bulb…，见 CareTypeIcons）；
 * 没有 imageUrl 时显示 icon（emoji）。
 */
data class FlowerCategoryDto(
    val id: Int,
    val name: String,
    val parentTypeValue: String?,
    val imageUrl: String?,
    val icon: String?,
)

/**
 * 文章。列表项只带标题、封面、分类名与计数；详情（article(id)）另带 contentHtml 正文。
 */
data class FlowerArticleDto(
    val id: Int,
    val title: String?,
    val coverUrl: String?,
    val categoryName: String?,
    val viewCount: Int,
    val likeCount: Int,
    val contentHtml: String?,
)

/** 文章分页：items 已按请求的条数截断。 */
data class FlowerArticlePage(
    val items: List<FlowerArticleDto>,
)

/**
 * 某栏目某地区一个月份的农事：各字段是以「、」分隔的植物名，可为空。
 */
data class FlowerCalendarRowDto(
    val month: Int,
    val sowing: String?,
    val planting: String?,
    val cutting: String?,
    val transplant: String?,
    val harvest: String?,
)
