package com.zaltetor.huibrain2.model

object CapabilityRegistry {
    private const val WEB_SEARCH_DESCRIPTION = "当用户的话语、建议、描述、任务指令或问题中有要求你提供或输出你训练知识之外的知识或信息，或完成用户给你下达的任务须用到超出你训练知识之外的知识，你在检索了本地数据库之后仍然无法获得足够而有效的信息或知识来支持任务的完成时，必须立刻启动联网搜索功能进行搜索。当用户的话语、建议、描述、任务指令或问题中有明确要求上网搜索或包含有具体时间尤其是当前时间，如今天、最近、这几天、当前等要求时，必须直接启动联网搜索功能进行搜索。进行联网搜索时要对用户的话语、建议、描述、任务指令或问题按自然语义提取或设计准确而又完整的关键词。搜索范围一定要严格按以下优先级进行，不能按谁的页面先冒出来就先读谁：话题所属行业网站，行业所属媒体平台，各大主流门户和新闻网站，与话题相关各企业或公司网站，其他高关联度正规活跃平台及网站，等等。"
    /**
     * Raw strings keep their newlines and indentation because there is no trimIndent. The content
     * is still valid JSON.
     */
    private const val NO_PARAMETERS = """
        {
          "type": "object",
          "properties": {},
          "required": []
        }
    """

    // --- 知识库阅读 / 检索的能力描述 -------------------
    private const val CATALOG_DESCRIPTION = "用以查看本地知识库的目录，目录列出了用户投喂知识的标题、类型、主题标签和内容摘要。检索知识库必须先看目录，判断哪一份资料与当前问题相关，再将相应目录的ID号交给 read_knowledge_document 去读取它的完整原文。"

    /**
     * This text names get_knowledge_catalog and search_knowledge literally, so renaming either
     * name means editing this string as well.
     */
    private const val READ_DOCUMENT_DESCRIPTION = "用以读取知识库的完整原文，根据 get_knowledge_catalog 给的目录ID查找相应的知识进行阅读。阅读知识必须全文通读，这是获取知识的首选方式——通读全文能得到最完整可靠的信息，远好于只看检索出来的零碎片段。只有当资料太长通读会消耗过多时间、或者仅凭目录无法判断去读哪份知识时，才改用以 search_knowledge 的方式检索片段。"

    /**
     * The docId value has to come from an ID in the catalog. No other source for it is described.
     */
    private const val READ_DOCUMENT_PARAMETERS = """
        {
          "type": "object",
          "properties": {
            "docId": {
              "type": "string",
              "description": "资料编号，从 get_knowledge_catalog 返回的目录里取。"
            }
          },
          "required": ["docId"]
        }
    """

    /**
     * This text names read_knowledge_document literally, so a rename must be mirrored here.
     */
    private const val SEARCH_KNOWLEDGE_DESCRIPTION = "用以在本地知识库里检索与问题相关的片段。适用于资料太长不便通读、或者仅凭目录判断不出相关知识的具体存放位置时采用。记住我们检索知识的第一原则：能用 read_knowledge_document 通读原文时优先通读，检索片段是退而求其次的无奈之举。"

    /**
     * Only "query" is required. Leaving out docId widens the search to the whole knowledge base.
     */
    private const val SEARCH_KNOWLEDGE_PARAMETERS = """
        {
          "type": "object",
          "properties": {
            "query": {
              "type": "string",
              "description": "检索关键词。按自然语义提取，要精准且能覆盖问题包含的要点。"
            },
            "docId": {
              "type": "string",
              "description": "可选。只在某一份资料里检索时填它，范围越窄命中越准；不填则检索整个知识库。"
            }
          },
          "required": ["query"]
        }
    """

    private const val RENDER_CHART_DESCRIPTION = "当用户在对话中有明确要求你要用图表对任务中的事实、数据、数值、数字和指标等进行分析和比较时，你必须采用最容易让人们直观理解与判断的图表类型进行呈现，如趋势变化分析用折线图、大小或多少的简单对比分析用柱状图或饼图等等。有时即使用户没有明确要求你一定要用画图表来分析和说明某个事情，但任务中有足够多的数据或数字，并且你认为根据这些数据或数字绘制成某种图表能帮助用户更好、更直观地理解相关事物或观点时你可以自主决定采用这种图表进行辅助分析及说明，这是用户一定会喜欢的加分项。当同一组对象各有好几项数值要放在一起看时，把它们画进同一张图：要并排比高低就用分组，既看总量又看构成就用堆叠，只看各部分所占比例就用百分比堆叠；几组数据随时间的走势，就画成几条折线放在同一张图上。你在绘制图表过程中如果发现有数据缺失或明显错误，先别画，须向用户反馈相关情况和请示处置办法，得到用户指示后再画。几组数据要看总量的厚度，就画成面积图；几组数据单位不一样、一组看量另一组看比率，就画成组合图，看量的画成柱子、看比率的画成线，各走一边的尺子；想看两个数值之间有没有关系，就画成散点图；再想多看一个大小，就画成气泡图。几个维度一起比强弱，就画成雷达图，几个维度的数最好在同一个量级上；一层层往下筛的过程，比如到访、试听、报名、续费，就画成漏斗图；一笔数怎么加上去又怎么减下来，比如期初、收入、成本、期末，就画成瀑布图；几个饼摆在一起看构成的变化，就在一张图里给几组数据。"
}
