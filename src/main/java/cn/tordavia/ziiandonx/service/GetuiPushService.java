package cn.tordavia.ziiandonx.service;

import com.igexin.sdk.PushService;

/**
 * 个推推送service
 */
public class GetuiPushService extends PushService {
}
