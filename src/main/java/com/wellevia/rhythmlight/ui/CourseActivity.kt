/*
 * Shows seven course images as swipeable pages. initData fills a list of drawable ids. initView
 * hands that same list to a ViewPager2 through an inner adapter, and each view holder sets one
 * page's image. The adapter keeps a reference to the list rather than a copy. It reads the list's
 * size and entries only when pages are bound.
 */
package com.wellevia.rhythmlight.ui

import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.wellevia.rhythmlight.R
import com.wellevia.rhythmlight.widget.JoshuaActivity
import com.wellevia.rhythmlight.widget.JoshuaRecycerViewHolder
import com.wellevia.rhythmlight.widget.JoshuaRecyclerViewAdapter

class CourseActivity: JoshuaActivity() {

    /**
     * Drawable resource ids, one per page, in display order; page 0 is ic_course_1.
     */
    private val courseImgs = mutableListOf<Int>()

    override fun getContentViewId(): Int {
        return R.layout.activity_course
    }

    override fun initData() {
        courseImgs.add(R.drawable.ic_course_1)
        courseImgs.add(R.drawable.ic_course_2)
        courseImgs.add(R.drawable.ic_course_3)
        courseImgs.add(R.drawable.ic_course_4)
        courseImgs.add(R.drawable.ic_course_5)
        courseImgs.add(R.drawable.ic_course_6)
        courseImgs.add(R.drawable.ic_course_7)
    }

    override fun initView() {
        setStatusBarColor(R.color.nav_bg_color)
        findViewById<TextView>(R.id.txt_title).setText(R.string.course)
        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { onBackPressed() }

        // The adapter is given the list that initData filled; entries added later are not
        // announced to it.
        findViewById<ViewPager2>(R.id.pager_course).adapter = CoursePagerAdapter(courseImgs)
    }

    override fun afterInit() {
    }


    /**
     * Inner so onCreateViewHolder can use the activity's layoutInflater; both the page count and
     * each page's content come from datas.
     */
    inner class CoursePagerAdapter(private val datas: List<Int>) : JoshuaRecyclerViewAdapter<CoursePagerAdapter.CoursePagerViewHolder, Int>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CoursePagerViewHolder {
            return CoursePagerViewHolder(layoutInflater.inflate(R.layout.view_course_image, parent, false))
        }

        override fun onBindViewHolder(holder: CoursePagerViewHolder, position: Int) {
            holder.bindData(datas[position], position)
        }

        override fun getItemCount(): Int {
            return datas.size
        }

        /**
         * Looks up the ImageView once, when the holder is created, so binding only swaps the
         * image.
         */
        inner class CoursePagerViewHolder(itemView: View): JoshuaRecycerViewHolder<Int>(itemView) {

            private val img_course = itemView.findViewById<ImageView>(R.id.img_course)

            /**
             * data is a drawable id, so it is applied directly as the image resource.
             */
            override fun bindData(data: Int, position: Int) {
                img_course.setImageResource(data)
            }
        }

    }


}
