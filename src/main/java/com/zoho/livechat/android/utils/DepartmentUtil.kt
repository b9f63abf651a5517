package com.zoho.livechat.android.utils

import com.zoho.livechat.android.models.Department

/** The app's departments, as the last config sync stored them ("departments" of the chat config). */
object DepartmentUtil {

    private fun all(): List<Department> {
        val departments = LiveChatPrefs.setting("departments")?.takeIf { it.isJsonArray }?.asJsonArray ?: return emptyList()
        return departments.filter { it.isJsonObject }.map { it.asJsonObject }.map { department ->
            Department(
                department.get("id")?.takeUnless { it.isJsonNull }?.asString,
                department.get("name")?.takeUnless { it.isJsonNull }?.asString,
                department.get("available")?.takeUnless { it.isJsonNull }?.asBoolean ?: false
            )
        }
    }

    /**
     * The departments a chat can go to: with [onlyAvailable] only those with an operator online, with
     * [departmentIds] only those. They are the app's, the same for every conversation.
     */
    fun getDepartments(onlyAvailable: Boolean, departmentIds: List<String>?, conversationId: String?): List<Department> =
        all().filter { (!onlyAvailable || it.isAvailable) && (departmentIds == null || it.id in departmentIds) }

    /**
     * The department [deptId]; one known by its id only (no name) when it is not stored, e.g. a chat with
     * no department, which is not taken as offline.
     */
    fun getDepartment(deptId: String?): Department =
        all().firstOrNull { it.id == deptId } ?: Department(deptId, null, true)

    fun get(deptId: String?): Department = getDepartment(deptId)
}
