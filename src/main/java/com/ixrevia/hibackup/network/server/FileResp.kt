/*
 * A result that also carries a file URL and an invite URL, both empty by default.
 */
package com.ixrevia.hibackup.network.server

import com.ixrevia.hibackup.data.ResultBean

class FileResp : ResultBean(){
    var fileUrl = ""
    var inviteUrl = ""
}
