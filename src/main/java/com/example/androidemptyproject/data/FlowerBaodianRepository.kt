package com.example.androidemptyproject.data

import com.example.androidemptyproject.net.api.ApiConfig
import com.example.androidemptyproject.net.api.ApiResponse
import com.example.androidemptyproject.net.api.FlowerArticleDto
import com.example.androidemptyproject.net.api.FlowerArticlePage
import com.example.androidemptyproject.net.api.FlowerBaodianApiService
import com.example.androidemptyproject.net.api.FlowerCalendarRowDto
import com.example.androidemptyproject.net.api.FlowerCategoryDto
import com.example.androidemptyproject.net.api.FlowerModuleDto
import com.example.androidemptyproject.net.base.NetworkResult
import com.example.androidemptyproject.net.http.NetworkManager
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import retrofit2.HttpException

/**
 * 种花宝典内容仓储：栏目、植物分类、文章与种植日历，统一返回 [NetworkResult]。
 *
 * The service is made when the repository is built, so it uses the base URL in effect at that
 * moment (see [NetworkManager]).
 */
class FlowerBaodianRepository {

    private val api = NetworkManager.createService(FlowerBaodianApiService::class.java)

    suspend fun modules(): NetworkResult<List<FlowerModuleDto>> = call { api.modules() }

    suspend fun categories(moduleCode: String): NetworkResult<List<FlowerCategoryDto>> =
        call { api.categories(moduleCode) }

    /**
     * Articles of a module, of a category, or of both; the server cuts the list to [size].
     * Callers pass the module positionally and the rest by name.
     */
    suspend fun articles(
        moduleCode: String? = null,
        categoryId: Int? = null,
        size: Int = 20,
    ): NetworkResult<FlowerArticlePage> = call { api.articles(moduleCode, categoryId, size) }

    /** 文章详情，含 contentHtml 正文。 */
    suspend fun article(id: Int): NetworkResult<FlowerArticleDto> = call { api.article(id) }

    suspend fun calendar(moduleCode: String, region: String): NetworkResult<List<FlowerCalendarRowDto>> =
        call { api.calendar(moduleCode, region) }

    /**
     * Success needs business code 1 and non-null data. Otherwise the server's message is used, or,
     * when the request itself failed, a readable line for the kind of failure. Cancellation is
     * passed on so a closed screen stops its request.
     */
    private suspend fun <T> call(request: suspend () -> ApiResponse<T>): NetworkResult<T> {
        val resp = try {
            request()
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            return NetworkResult.Failure("服务器开小差了（HTTP ${e.code()}），请稍后再试")
        } catch (e: IOException) {
            return NetworkResult.Failure("网络连接失败，请检查网络后重试")
        } catch (e: Exception) {
            return NetworkResult.Failure("服务器返回数据异常")
        }
        val data = resp.data
        return if (ApiConfig.isSuccessV2Strict(resp.code) && data != null) {
            NetworkResult.Success(data)
        } else {
            NetworkResult.Failure(resp.message.ifBlank { "加载失败（错误码 ${resp.code}）" })
        }
    }

    companion object {
        /** 日历地区，顺序与键同 [RegionClimate.orderedRegions]。 */
        val REGIONS: List<String> = RegionClimate.orderedRegions
    }
}
