/*
 * Identifies a chat peer by its numeric cuid when Utility.isValidCuid accepts it, and otherwise by
 * its mobile string. getUserId and isSameUser both prefer the cuid and fall back to the mobile.
 */
package com.weldarix.osa.prm.controller.message;

import com.weldarix.osa.prm.core.log.Logger;
import com.weldarix.osa.prm.utils.Utility;

public final class ChatUserId
{
  private String mobile;
  private short cuid;
  
  public ChatUserId(short cuid, String mobile)
  {
    this.cuid = cuid;
    this.mobile = mobile;
  }
  
  public final String getUserId()
  {
    if (Utility.isValidCuid(this.cuid)) {
      return String.valueOf(this.cuid);
    }
    if (Utility.isNotBlank(this.mobile)) {
      return this.mobile;
    }
    Logger.logError("ChatUserId.getUserId(), _cuid==0 && _mobile==null");
    
    // Logs and returns an empty string when neither identity can be used.
    return "";
  }
  
  public final boolean isSameUser(ChatUserId other)
  {
    if (other == null) {
      return false;
    }
    // If this cuid is invalid or the cuids differ, the mobile comparison decides, so differing
    // valid cuids with equal mobiles still count as the same user.
    return (Utility.isValidCuid(this.cuid)) && (this.cuid == other.cuid) ? true : (Utility.isNotBlank(this.mobile)) && (this.mobile.equals(other.mobile));
  }
}
