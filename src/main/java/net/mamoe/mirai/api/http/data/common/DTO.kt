package net.mamoe.mirai.api.http.data.common

/**
 * Marker type of the data objects the routes send back.
 */
interface DTO
