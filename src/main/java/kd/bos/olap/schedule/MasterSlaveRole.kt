/*
 * Lists three roles, Master, Slave and None, with no behavior of their own.
 */
package kd.bos.olap.schedule

enum class MasterSlaveRole {
    Master,
    Slave,
    None
}
