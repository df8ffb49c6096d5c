/*
 * RecyclerView adapter base that holds a replaceable item list, counts and indexes it, and edits
 * it in place through a MutableList cast before notifying the view.
 */
package com.velnevo.wms.ui.base

import androidx.recyclerview.widget.RecyclerView

abstract class BaseAdapter(dataSet: List<Any>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        val TAG = "BaseAdapter"
    }
    // 数据源头
    var dataSet = dataSet

    override fun getItemCount() = dataSet.size


    // 按照指定位置获取数据
    fun getPositionItem(position: Int): Any {
        return this.dataSet[position]
    }

    //删除数据集中指定Index的数据，注意要把Index的范围(0到Length-1)
    fun removeDataAt(position: Int) {
        //List是只读接口，转为MutableList后直接修改原数据集
        var mut = this.dataSet as MutableList<Any>
        // The cast only works on a list that is actually mutable; a read-only list throws
        // UnsupportedOperationException here.
        mut.removeAt(position)
        this.refreshData(mut)
    }

    //刷新函数，子类可以重写
    open fun refreshData(dataSet: List<Any>) {
        this.dataSet = dataSet
        notifyDataSetChanged()
    }

    fun updateItem(position: Int,data:Any) {
        var mut = this.dataSet as MutableList<Any>
        mut[position]=data
        this.dataSet = mut
        // Only this row is redrawn, not the whole list.
        notifyItemChanged(position)
    }


}
