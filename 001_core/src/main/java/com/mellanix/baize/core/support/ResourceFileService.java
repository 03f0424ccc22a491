package com.mellanix.baize.core.support;

import com.mellanix.baize.core.entity.DownloadUrl;
import com.mellanix.baize.core.entity.ProgressInfo;
import com.mellanix.baize.core.entity.ResourceFileInfo;

import java.util.List;

public interface ResourceFileService {

    /**
     * 资源文件列表
     *
     * @param driverName
     * @return
     */
    public List<ResourceFileInfo> listDriverFile(String driverName);

    /**
     * 获取资源文件
     *
     * @param id
     * @return
     */
    public ResourceFileInfo getDriverFile(Long id);

    /**
     * 删除资源文件
     *
     * @param id
     */
    public void deleteFile(Long id);

    /**
     * 下载资源文件
     *
     * @param downloadUrl
     * @return
     */
    public ProgressInfo downloadDriverFile(DownloadUrl downloadUrl);

    /**
     * 自定义下载的资源文件
     *
     * @param finalUrl
     * @param downloadUrl
     * @return
     */
    public ProgressInfo downloadResourceFile(String finalUrl, DownloadUrl downloadUrl);

    /**
     * 获取下载进度
     *
     * @param taskId
     * @return
     */
    public ProgressInfo getProgressInfo(String taskId);


    /**
     * 取消下载
     *
     * @param taskId
     */
    public void cancelDownload(String taskId);

}
