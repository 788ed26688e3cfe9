/*
 * Subclasses the JPush common service without adding any behaviour.
 */
package com.calnelia.boss_client_flutter

import cn.jpush.android.service.JCommonService

class JPushService : JCommonService()
