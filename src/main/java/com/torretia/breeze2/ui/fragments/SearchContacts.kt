/*
 * Shows a list of contacts to start a conversation with: suggested contacts first, then either
 * organisation-wide (global) contacts or a single hint row. On start, fetchers register with
 * ECAPIRespCache command caches and request data. Cache callbacks pass non-null results to the
 * fragment, which hands them to the adapter; the adapter replaces its lists and redraws.
 * Phone-state updates re-request suggestions only when the cloud contacts change sequence rises.
 * Row taps go through the adapter to the owner's listener, and the owner can mark one email as
 * loading so that row shows a spinner.
 */
package com.torretia.breeze2.ui.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torretia.breeze2.ApplicationBreeze2
import com.torretia.breeze2.R
import com.torretia.breeze2.ecapi.ECAPICommands
import com.torretia.breeze2.ecapi.ECAPIRespCache
import com.torretia.breeze2.ecapi.decor.StateDecorator
import com.torretia.breeze2.ecapi.decor.data.OmniWrapData
import com.torretia.breeze2.ecapi.decor.data.SuggestedContactData
import com.torretia.breeze2.ecapi.decor.response.SearchGlobalIMContacts
import com.torretia.breeze2.ecapi.decor.response.SuggestedContactsResults
import com.torretia.breeze2.ui.helpers.AvatarViews
import com.torretia.breeze2.ui.helpers.PresenceIcon

class SearchContacts(var listener: OnFragmentSearchContactsListener):
        FragmentBase() {

    /**
     * Callbacks for row taps. The value passed is whatever the tapped holder stored at its last
     * bind, so it can be null if the data had none.
     */
    interface OnFragmentSearchContactsListener {
        fun onSuggestedContactClicked(email: String?)
        fun onGlobalContactClicked(userUID: String?)
    }

    var mRecyclerView: RecyclerView? = null
    var mLayoutManager: RecyclerView.LayoutManager? = null
    var mAdapter: SearchContactsAdapter? = null

    var suggestedContactsFetcher: SuggestedContactsFetcher? = null
    var globalContactsFetcher: GlobalContactsFetcher? = null

    /**
     * Last cloud contacts change sequence acted on. Starting at -1 means the first state with a
     * sequence of 0 or more triggers a re-request. Example: sequence 5 arrives, the fetcher
     * re-requests and 5 is stored; a later state still at 5 does nothing.
     */
    var cloudContactsChangeSeq: Long = -1

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_contacts,
                container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The layout manager and adapter are built here rather than in onViewCreated, which only
        // attaches them to the RecyclerView. So they must exist before the view is created, which
        // the fragment lifecycle order gives.
        mLayoutManager = LinearLayoutManager(context)
        mAdapter = SearchContactsAdapter(context, this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mRecyclerView = this.view?.findViewById(R.id.search_contacts_recycler) as RecyclerView
        // Tells the RecyclerView that its own size does not change with the adapter's contents, so
        // it can skip re-measuring on data changes.
        mRecyclerView?.setHasFixedSize(true)

        mRecyclerView?.setLayoutManager(mLayoutManager)
        mRecyclerView?.setAdapter(mAdapter)

    }

    override fun onStart() {
        super.onStart()
        // Fetchers are created on every onStart, replacing and stopping any earlier ones. Each fetcher
        // registers itself as a cache listener in its init and makes a first request.
        suggestedContactsFetcher?.stop()
        globalContactsFetcher?.stop()
        // Cleared before the size check so that, when the check fails, no fetcher from an earlier
        // start is kept.
        globalContactsFetcher = null
        suggestedContactsFetcher = SuggestedContactsFetcher(this)
        // Global contacts are only fetched for small organisations
        if (phoneState.account.org.user_count <= 50) {
            globalContactsFetcher = GlobalContactsFetcher(this)
        }
    }

    /**
     * Unregisters both fetchers so the caches stop calling into this fragment. The fetcher objects
     * stay referenced until the next onStart replaces them.
     */
    override fun onDetach() {
        super.onDetach()
        suggestedContactsFetcher?.stop()
        globalContactsFetcher?.stop()
    }

    /**
     * Only suggested contacts are re-requested on a change. The global list is requested only when
     * its fetcher is created in onStart.
     */
    override fun updateState(newPhoneState: StateDecorator) {
        super.updateState(newPhoneState)
        if (phoneState.cloud_contacts.change_sequence > cloudContactsChangeSeq) {
            cloudContactsChangeSeq = phoneState.cloud_contacts.change_sequence
            suggestedContactsFetcher?.update()
        }
    }

    fun onSuggestedContactsUpdated(newData: SuggestedContactsResults) {
        mRecyclerView?.invalidate()
        // The adapter replaces its suggested list and calls notifyDataSetChanged, so every row is
        // rebound.
        mAdapter?.addSuggestedContactsResults(newData)
    }

    fun onGlobalContactsUpdated(newData: SearchGlobalIMContacts) {
        mRecyclerView?.invalidate()
        mAdapter?.addGlobalContactsResults(newData)
    }


    /**
     * Only the suggested row whose bound email equals this value shows its spinner. Calling again
     * with another email moves the spinner, because every row is rebound.
     */
    fun waitingForConversation(email: String?) {
        mRecyclerView?.invalidate()
        mAdapter?.setLoadingConversation(email)
    }

    /**
     * Wraps one suggested-contacts cache. Construction registers it and sends the first request,
     * update sends another request, and stop unregisters it. Results arrive through
     * onCacheUpdated.
     */
    class SuggestedContactsFetcher(var searchContacts: SearchContacts):
            ECAPIRespCache.OnECAPICacheListener<SuggestedContactsResults> {


        var cacheSuggestedContacts: ECAPIRespCache.CommandSuggestedContacts

        init {
            cacheSuggestedContacts = ECAPIRespCache.CommandSuggestedContacts()
            cacheSuggestedContacts.listenerRegister(this)
            cacheSuggestedContacts.makeRequest()
        }

        override fun onCacheUpdated(newData: SuggestedContactsResults?) {
            // A null update is dropped, so the adapter keeps its previous list instead of being
            // emptied.
            if (newData == null) { return; }
            searchContacts.onSuggestedContactsUpdated(newData)
        }

        fun update() {
            cacheSuggestedContacts.makeRequest()
        }

        fun stop() {
            cacheSuggestedContacts.listenerUnregister(this)
        }
    }

    /**
     * Same pattern as SuggestedContactsFetcher for the global contacts cache, but with no update
     * method. Its only request is the one made at construction.
     */
    class GlobalContactsFetcher(var searchContacts: SearchContacts):
            ECAPIRespCache.OnECAPICacheListener<SearchGlobalIMContacts> {

        var cacheGlobalContacts: ECAPIRespCache.CommandGlobalContacts

        init {
            cacheGlobalContacts = ECAPIRespCache.CommandGlobalContacts()
            cacheGlobalContacts.listenerRegister(this)
            cacheGlobalContacts.makeRequest()
        }

        override fun onCacheUpdated(newData: SearchGlobalIMContacts?) {
            if (newData == null) { return; }
            searchContacts.onGlobalContactsUpdated(newData)
        }

        fun stop() {
            cacheGlobalContacts.listenerUnregister(this)
        }
    }

    /**
     * Row positions run over the suggested contacts first, then either the global contacts or one
     * hint row.
     */
    class SearchContactsAdapter(context: Context, var owner: SearchContacts):
            RecyclerView.Adapter<SearchContactsAdapter.BaseViewHolder>() {


        var inflater: LayoutInflater
        /**
         * Both lists are replaced as a whole by the add methods, not appended to.
         */
        var suggestedContacts: ArrayList<SuggestedContactData>
        var globalContacts: ArrayList<OmniWrapData>
        var loadingConversationEmail: String? = null

        enum class ViewHolderType {
            SUGGESTED_CONTACTS,
            GLOBAL_CONTACTS,
            HINT
        }

        init {
            this.inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            this.suggestedContacts = ArrayList(0)
            this.globalContacts = ArrayList(0)
        }


        // Without global contacts, one extra row shows the hint
        override fun getItemCount(): Int {
            // Example: 3 suggested and no global contacts gives 4 rows, the last being the hint. 3
            // suggested and 10 global gives 13 rows.
            return if (this.globalContacts.size > 0)
                this.suggestedContacts.size + this.globalContacts.size
            else
                this.suggestedContacts.size + 1
        }

        /**
         * The type is chosen from the same counts as getItemCount. With 3 suggested and 2 global,
         * positions 0 to 2 are suggested and 3 to 4 are global. With no global contacts, position
         * 3 is the hint.
         */
        override fun getItemViewType(position: Int): Int {
            if (this.suggestedContacts.size > 0 && position < this.suggestedContacts.size) {
                return ViewHolderType.SUGGESTED_CONTACTS.ordinal
            }
            if (this.globalContacts.size > 0 && position >= this.suggestedContacts.size) {
                return ViewHolderType.GLOBAL_CONTACTS.ordinal
            }
            return ViewHolderType.HINT.ordinal
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            // All three row types inflate the same layout. Each holder shows or hides the parts it
            // needs.
            val view = inflater.inflate(R.layout.element_contact_result,
                    parent, false)
            return if (viewType == ViewHolderType.SUGGESTED_CONTACTS.ordinal) {
                SuggestedContactViewHolder(view, this)
            } else if (viewType == ViewHolderType.GLOBAL_CONTACTS.ordinal) {
                GlobalContactViewHolder(view, this)
            } else {
                HintViewHolder(view)
            }
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            // Hint holders are not matched here, because their views are set once at creation.
            when(holder) {
                is SuggestedContactViewHolder -> {
                    val datum = suggestedContacts[position]
                    holder.updateFromData(datum,
                            position == 0,
                            position == (suggestedContacts.size - 1),
                            loadingConversationEmail)
                }
                is GlobalContactViewHolder -> {
                    // Global rows follow the suggested ones, so their index is offset. Example:
                    // with 3 suggested, position 5 maps to globalContacts[2].
                    val globalPosition = position - suggestedContacts.size
                    val datum = globalContacts[globalPosition]
                    holder.updateFromData(datum)
                }
            }
        }


        abstract class BaseViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)

        class SuggestedContactViewHolder(itemView: View, var adapter: SearchContactsAdapter):
                BaseViewHolder(itemView), View.OnClickListener {

            var header: View
            var resultLayout: View
            var contactsSeparator: View
            var resultLayoutView: LinearLayout
            var avatarViews: AvatarViews
            var nameView: TextView
            var subtitleView: TextView
            var spinner: View

            /**
             * Set at each bind and read on click, so a tap reports the contact currently bound to
             * this recycled holder.
             */
            var email: String? = null
            var algorithm: String? = null

            init {
                this.header = itemView.findViewById(R.id.contact_result_header)
                this.resultLayout = itemView.findViewById(R.id.contact_result_layout)
                this.contactsSeparator = itemView.findViewById(R.id.contact_result_contacts_separator)
                this.resultLayoutView = itemView.findViewById(R.id.contact_result_layout) as LinearLayout
                this.avatarViews = AvatarViews(itemView, AvatarViews.Size.LIST)
                this.nameView = itemView.findViewById(R.id.contact_result_name) as TextView
                this.subtitleView = itemView.findViewById(R.id.contact_result_subtitle) as TextView
                this.spinner = itemView.findViewById(R.id.contact_result_spinner)

                // Only the result layout gets this listener. onClick still checks the view id
                // before dispatching.
                this.resultLayout.setOnClickListener(this)
            }

            override fun onClick(v: View?) {
                if (v == null) {
                    return
                }
                val clickedContactId = v.id
                // Every click is logged with the view id before it is dispatched, including ids
                // the when block ignores.
                adapter.owner.logClick(clickedContactId)
                when(clickedContactId) {
                    R.id.contact_result_layout -> {
                        adapter.owner.listener.onSuggestedContactClicked(this.email)
                        // Analytics are sent after the listener call, using the algorithm stored
                        // at bind and a fixed "new-chat" context.
                        ECAPICommands.get().actionAnalyticsSuggestedContactClicked(algorithm, "new-chat")
                    }
                }
            }

            fun updateFromData(datum: SuggestedContactData,
                               first: Boolean,
                               last: Boolean,
                               loadingEmail: String?) {
                // Holders are recycled, so the header and separator are hidden first and re-shown
                // only when this position needs them. Otherwise a reused holder would keep a
                // header from an earlier first row.
                this.header.visibility = View.GONE
                this.contactsSeparator.visibility = View.GONE
                if (first) {
                    this.header.visibility = View.VISIBLE
                }
                if (last) {
                    this.contactsSeparator.visibility = View.VISIBLE
                }
                this.avatarViews.set(datum.avatarData)
                this.nameView.text = datum.title
                if (datum.subtitle != null) {
                    this.subtitleView.visibility = View.VISIBLE
                    this.subtitleView.text = datum.subtitle
                    // Rows with a subtitle get 8dp top and bottom padding. Rows without one get
                    // zero padding, so they do not keep padding from an earlier bind.
                    this.resultLayoutView.setPadding(0, ApplicationBreeze2.dpToPx(8), 0, ApplicationBreeze2.dpToPx(8))
                }  else {
                    this.subtitleView.visibility = View.GONE
                    this.resultLayoutView.setPadding(0, 0, 0, 0)
                }

                email = datum.ecapiData.email
                algorithm = datum.algorithm
                // The spinner is shown only when this row's email matches the one the adapter
                // holds as loading. Every other row hides it, clearing any earlier state.
                if (loadingEmail == this.email) {
                    this.spinner.visibility = View.VISIBLE
                } else {
                    this.spinner.visibility = View.GONE
                }
            }
        }

        class GlobalContactViewHolder(itemView: View, var adapter: SearchContactsAdapter):
                BaseViewHolder(itemView), View.OnClickListener {

            var resultLayout: View
            var avatarViews: AvatarViews
            var presenceIcon: PresenceIcon
            var nameView: TextView
            var subtitleView: TextView
            var letterText: TextView
            var letterLayout: View

            var userUID: String? = null


            init {
                this.resultLayout = itemView.findViewById(R.id.contact_result_layout)
                this.avatarViews = AvatarViews(itemView, AvatarViews.Size.LIST)
                this.presenceIcon = PresenceIcon(itemView.findViewById(R.id.contact_result_online_status), false)
                this.nameView = itemView.findViewById(R.id.contact_result_name) as TextView
                this.subtitleView = itemView.findViewById(R.id.contact_result_subtitle) as TextView
                this.letterLayout = itemView.findViewById(R.id.contact_result_letter_layout)
                this.letterText = itemView.findViewById(R.id.contact_result_letter) as TextView

                // The letter area is always shown for global rows. Only the letter text inside it
                // is toggled per bind.
                this.letterLayout.visibility = View.VISIBLE

                this.resultLayout.setOnClickListener(this)
            }

            override fun onClick(v: View?) {
                if (v == null) {
                    return
                }
                val clickedContactId = v.id
                adapter.owner.logClick(clickedContactId)
                when(clickedContactId) {
                    R.id.contact_result_layout -> {
                        adapter.owner.listener.onGlobalContactClicked(userUID)
                    }
                }
            }

            fun updateFromData(datum: OmniWrapData) {
                this.avatarViews.set(datum.avatarData)
                this.presenceIcon.set(datum.presence)
                this.nameView.text = datum.title

                if (datum.requiresHeader) {
                    // When a row starts a new letter group, the first character of the title is
                    // shown as that group's letter.
                    this.letterText.text = datum.title.subSequence(0, 1)
                    this.letterText.visibility = View.VISIBLE
                } else {
                    this.letterText.visibility = View.GONE
                }
                userUID = datum.ecapiData.user_uid
            }
        }

        /**
         * Used only for the hint type, so hiding the result layout and showing the hint once at
         * creation is enough, and no bind is needed.
         */
        class HintViewHolder(itemView: View): BaseViewHolder(itemView) {
            var resultLayoutView: LinearLayout
            var hintView: View

            init {
                this.resultLayoutView = itemView.findViewById(R.id.contact_result_layout) as LinearLayout
                this.hintView = itemView.findViewById(R.id.contact_result_hint)
                this.resultLayoutView.visibility = View.GONE
                this.hintView.visibility = View.VISIBLE
            }
        }

        fun addSuggestedContactsResults(results: SuggestedContactsResults) {
            // The whole list is replaced and all rows are redrawn. This also updates the row count
            // and whether the hint row is shown.
            this.suggestedContacts = results.list
            notifyDataSetChanged()
        }

        fun addGlobalContactsResults(results: SearchGlobalIMContacts) {
            // A non-empty global list removes the hint row; an empty one brings it back.
            this.globalContacts = results.data
            notifyDataSetChanged()
        }

        /**
         * Stored for onBindViewHolder to compare against each suggested row's email. Redrawing
         * everything clears the spinner from the row that had it before.
         */
        fun setLoadingConversation(email: String?) {
            this.loadingConversationEmail = email
            notifyDataSetChanged()
        }

    }
}
