/*
 * Holds the catalogue of tools offered to the model and maps each tool id to the executor that
 * runs it. Each ToolCapability pairs an id with the guidance text and JSON Schema the model sees,
 * plus a phase key, a trace flag and an optional gateway capability. Executors are attached by id
 * at runtime, and only ids already in the catalogue are accepted. enabledTools keeps a tool only
 * if its capability is available on the given ModelGateway and an executor is attached.
 * toolSpecsFor turns that filtered list into ToolSpec objects in catalogue order.
 */
package com.zaltetor.huibrain2.model

import java.util.concurrent.ConcurrentHashMap

/**
 * 能力注册表：工具能力目录与执行器表。
 */
object CapabilityRegistry {

    /**
     * One catalogue entry. parametersJson is the JSON Schema text for the arguments. phaseKey may
     * be null (edit_output, ask_image_options) and may be shared, e.g. "check_layout" by three
     * tools. recordsToolTrace is false only for read_user_guide. A non-null requiredCapability
     * gates the tool in enabledTools.
     */
    data class ToolCapability(
        val id: String,
        val description: String,
        val parametersJson: String,
        val phaseKey: String?,
        val recordsToolTrace: Boolean,
        val requiredCapability: Capability?,
    )

    /**
     * Runs one tool; instances are stored per tool id in executors and looked up through
     * executorOf.
     */
    interface ToolExecutor {
        /**
         * Receives the model's arguments as raw JSON text and returns the tool's result as text;
         * being suspend, it can only be called from a coroutine.
         */
        suspend fun execute(argumentsJson: String): String
    }

    /**
     * Tells the model to search the web when the local knowledge base falls short, when it is
     * asked to, or when the request refers to the present, such as today or lately. It also sets
     * the order of site types to read.
     */
    private const val WEB_SEARCH_DESCRIPTION = "当用户的话语、建议、描述、任务指令或问题中有要求你提供或输出你训练知识之外的知识或信息，或完成用户给你下达的任务须用到超出你训练知识之外的知识，你在检索了本地数据库之后仍然无法获得足够而有效的信息或知识来支持任务的完成时，必须立刻启动联网搜索功能进行搜索。当用户的话语、建议、描述、任务指令或问题中有明确要求上网搜索或包含有具体时间尤其是当前时间，如今天、最近、这几天、当前等要求时，必须直接启动联网搜索功能进行搜索。进行联网搜索时要对用户的话语、建议、描述、任务指令或问题按自然语义提取或设计准确而又完整的关键词。搜索范围一定要严格按以下优先级进行，不能按谁的页面先冒出来就先读谁：话题所属行业网站，行业所属媒体平台，各大主流门户和新闻网站，与话题相关各企业或公司网站，其他高关联度正规活跃平台及网站，等等。"
    /**
     * Empty-object schema shared by every no-argument tool (get_knowledge_catalog, read_ppt_spec,
     * read_word_spec, read_user_guide, ask_image_options, list_projects). As a const raw string it
     * cannot call trimIndent, so it keeps its leading newline and indentation, which JSON ignores.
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
     * Tells the model to read whole documents by catalogue id and to use fragment search only for
     * very long documents. It names get_knowledge_catalog and search_knowledge literally, so
     * renaming either id means editing this text too.
     */
    private const val READ_DOCUMENT_DESCRIPTION = "用以读取知识库的完整原文，根据 get_knowledge_catalog 给的目录ID查找相应的知识进行阅读。阅读知识必须全文通读，这是获取知识的首选方式——通读全文能得到最完整可靠的信息，远好于只看检索出来的零碎片段。只有当资料太长通读会消耗过多时间、或者仅凭目录无法判断去读哪份知识时，才改用以 search_knowledge 的方式检索片段。"

    /**
     * docId is the only field and it is required; its value comes from the catalogue listing.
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
     * Presents fragment search as the fallback to read_knowledge_document, and names that id in
     * its text.
     */
    private const val SEARCH_KNOWLEDGE_DESCRIPTION = "用以在本地知识库里检索与问题相关的片段。适用于资料太长不便通读、或者仅凭目录判断不出相关知识的具体存放位置时采用。记住我们检索知识的第一原则：能用 read_knowledge_document 通读原文时优先通读，检索片段是退而求其次的无奈之举。"

    /**
     * query is required; leaving docId out searches the whole knowledge base instead of one
     * document.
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

    /**
     * Tells the model which chart type to pick for trends, comparisons, composition, correlation,
     * funnels and cash flows. It also tells it to stop and ask the user when data is missing or
     * clearly wrong.
     */
    private const val RENDER_CHART_DESCRIPTION = "当用户在对话中有明确要求你要用图表对任务中的事实、数据、数值、数字和指标等进行分析和比较时，你必须采用最容易让人们直观理解与判断的图表类型进行呈现，如趋势变化分析用折线图、大小或多少的简单对比分析用柱状图或饼图等等。有时即使用户没有明确要求你一定要用画图表来分析和说明某个事情，但任务中有足够多的数据或数字，并且你认为根据这些数据或数字绘制成某种图表能帮助用户更好、更直观地理解相关事物或观点时你可以自主决定采用这种图表进行辅助分析及说明，这是用户一定会喜欢的加分项。当同一组对象各有好几项数值要放在一起看时，把它们画进同一张图：要并排比高低就用分组，既看总量又看构成就用堆叠，只看各部分所占比例就用百分比堆叠；几组数据随时间的走势，就画成几条折线放在同一张图上。你在绘制图表过程中如果发现有数据缺失或明显错误，先别画，须向用户反馈相关情况和请示处置办法，得到用户指示后再画。几组数据要看总量的厚度，就画成面积图；几组数据单位不一样、一组看量另一组看比率，就画成组合图，看量的画成柱子、看比率的画成线，各走一边的尺子；想看两个数值之间有没有关系，就画成散点图；再想多看一个大小，就画成气泡图。几个维度一起比强弱，就画成雷达图，几个维度的数最好在同一个量级上；一层层往下筛的过程，比如到访、试听、报名、续费，就画成漏斗图；一笔数怎么加上去又怎么减下来，比如期初、收入、成本、期末，就画成瀑布图；几个饼摆在一起看构成的变化，就在一张图里给几组数据。"

    // Tool descriptions and JSON parameter schemas for the chart, PPT and output-lookup tools.

    private const val RENDER_CHART_PARAMETERS = """
        {
          "type": "object",
          "properties": {
            "type": {
              "type": "string",
              "description": "图型：column 柱状（竖柱）、bar 条形（横条）、line 折线、pie 饼图、donut 环形图、area 面积图、combo 组合图（柱加线）、scatter 散点图、bubble 气泡图、radar 雷达图、funnel 漏斗图、waterfall 瀑布图；饼图、环形图给几组数据就是并排几个饼"
            },
            "mode": {
              "type": "string",
              "description": "柱状、条形、面积才用。grouped 分组，几组并排；stacked 堆叠，叠成一根（面积图是上下叠、顶线是总量），看总量和构成；percent 百分比堆叠，每根都叠满，看占比（面积图没有这一种）。只有一组数据时不用填"
            },
            "title": { "type": "string", "description": "图的标题" },
            "unit": { "type": "string", "description": "数值单位，如 GW、万元；没有就留空" },
            "items": {
              "type": "array",
              "description": "只有一组数据时用它，每一项一个名字、一个数值",
              "items": {
                "type": "object",
                "properties": {
                  "label": { "type": "string", "description": "这一项的名字" },
                  "value": { "type": "number", "description": "这一项的数值。用户说空着的那个数，写成 null，图上那个位置会留空，不要用 0 顶替。" },
                  "total": { "type": "boolean", "description": "瀑布图才用，标了就从零起画，表示这是一笔总账，不是增减" }
                },
                "required": ["label", "value"]
              }
            },
            "unitX": {
              "type": "string",
              "description": "散点图、气泡图才用，写横轴的单位；上面那个单位是纵轴的"
            },
            "unitRight": {
              "type": "string",
              "description": "组合图才用，写右边那把尺子的单位"
            },
            "categories": {
              "type": "array",
              "description": "有好几组数据时用它，写横轴上依次是哪些对象",
              "items": { "type": "string" }
            },
            "series": {
              "type": "array",
              "description": "有好几组数据时用它，每一组写一个名字（会写进图例）和一串数值，数值的个数和顺序要与 categories 一一对应",
              "items": {
                "type": "object",
                "properties": {
                  "name": { "type": "string", "description": "这一组的名字" },
                  "values": { "type": "array", "items": { "type": "number" }, "description": "这一组的数值。用户说空着的那个数，写成 null，图上那个位置会留空，不要用 0 顶替。" },
                  "as": { "type": "string", "description": "组合图才用，这一组画成什么：column 柱子 或 line 线" },
                  "axis": { "type": "string", "description": "组合图才用，这一组走哪把尺子：left 左边 或 right 右边" },
                  "points": {
                    "type": "array",
                    "description": "散点图、气泡图用它，每个点写横坐标 x、纵坐标 y；气泡图再加一个大小 size；还可以写这个点的名字 label，点不多时会标在旁边",
                    "items": {
                      "type": "object",
                      "properties": {
                        "x": { "type": "number", "description": "横坐标" },
                        "y": { "type": "number", "description": "纵坐标" },
                        "size": { "type": "number", "description": "气泡图才用，这个点的大小" },
                        "label": { "type": "string", "description": "这个点的名字" }
                      },
                      "required": ["x", "y"]
                    }
                  }
                },
                "required": ["name"]
              }
            }
          },
          "required": ["type"]
        }
    """

    /**
     * Describes a two-step flow in which the user picks size and style, then the prompt goes to
     * generate_image. The registry itself does not enforce that order.
     */
    private const val ASK_IMAGE_OPTIONS_DESCRIPTION = "当用户要你画图，而你还不知道他要什么规格和风格时，要用这个工具问他。用了它之后，输入框上方会出现规格和风格的选项，用户勾完再发给你。拿到规格和风格之后，你要连同提示词一起发给 generate_image 画图。用了这个工具之后，还会把画图提示词的写作规范一并给你，写提示词之前先通读一遍。"

    /**
     * The text says generate_ppt is refused until this spec has been read. Nothing here enforces
     * it: enabledTools filters only by capability and executor.
     */
    private const val READ_PPT_SPEC_DESCRIPTION = "当用户要你做PPT时，第一件事就是用这个工具，它会把PPT的写作规范和生成工具的功能边界完整交给你。读完再动手——没读过规范就调 generate_ppt，会被挡回来。"

    /**
     * Preview is meant to run on the same markdown before generate_ppt; the text calls that a
     * precondition, but this object does not check it.
     */
    private const val PREVIEW_PPT_LAYOUT_DESCRIPTION = "文稿写好之后、生成PPT之前，用这个工具预排一遍。它会把每一页排出来什么样告诉你：哪几页是并排卡片、每张卡还剩多少空、哪几页内容装不下、哪几页留白过大。拿到回执之后照版面审美的四条标准对一遍，再决定改哪儿、哪几页配卡图。没预排过就调 generate_ppt，会被挡回来。"

    /**
     * The single required markdown field is the same document that will later be passed to
     * generate_ppt.
     */
    private const val PREVIEW_PPT_LAYOUT_PARAMETERS = """
        {
          "type": "object",
          "properties": {
            "markdown": {
              "type": "string",
              "description": "要预排的PPT文稿，markdown格式，与将来交给 generate_ppt 的是同一份。"
            }
          },
          "required": ["markdown"]
        }
    """

    /**
     * Fetches the full text of a stored tool record, identified only by its character count.
     */
    private const val FETCH_TOOL_RESULT_DESCRIPTION = "用于帮你取回你要检索的工具调用记录的完整内容或完整结果时使用。参数：那条记录的字数。"

    /**
     * chars must be the N in the "内容共 N 字" or "结果共 N 字" marker. For example, a record shown as 结果共
     * 1234 字 is fetched with chars = 1234.
     */
    private const val FETCH_TOOL_RESULT_PARAMETERS = """
        {
          "type": "object",
          "properties": {
            "chars": {
              "type": "integer",
              "description": "那条记录的字数，就是短期记忆或会话原文里写着的「内容共 N 字」或「结果共 N 字」的那个 N。这个数必须填。"
            }
          },
          "required": ["chars"]
        }
    """

    /**
     * Describes the output-ledger workflow. Find by date, title or type, push with send_output,
     * fetch the source with get_output_source for small edits, then apply them with edit_output.
     * All four ids appear literally in the text.
     */
    private const val FIND_OUTPUT_DESCRIPTION = "按日期、标题关键词或类型（PPT、Word、Excel），查以前做过的成品，列出编号、时间、类型、文件名。用户要以前做过的成品时，先用 find_output 按日期、标题或类型查出来，再用 send_output 把原件推给用户。用户对以前某份成品整体满意、只要求作局部修改或调整时，不要整份重做：先用 get_output_source 取回那一份当时的原稿，看准要改的原文。用 edit_output 交出每处的原文和新文，其余一字不动；要加页、调顺序或整节重写的，在取回的原稿上改好，整份交给生成工具。图表照原来的名字引用，不用重画；要改哪张图表的数据，就只重画那一张，名字不变。你做出来的每一份 PPT、Word、Excel，都会自动记进成品台账，不用另外登记；编号长期不变，隔多久都能按编号查出来、推给用户、取回原稿。原件被清理了，原稿也还在，可以取回原稿重新生成。做好或改好的文件不会自动发给用户，要给用户就用 send_output 推过去。"

    /**
     * Sends a finished file by ledger id or by file name.
     */
    private const val SEND_OUTPUT_DESCRIPTION = "按编号或文件名，把做好的那份成品原件发给用户。"

    /**
     * Returns the full source an output was generated from, so edits can quote it exactly.
     */
    private const val GET_OUTPUT_SOURCE_DESCRIPTION = "按编号取回那份成品当时用的原稿或原数据全文，用来在原稿上局部修改。"

    /**
     * Each original must match the source text exactly and occur only once; other text stays as it
     * is and a new version is produced.
     */
    private const val EDIT_OUTPUT_DESCRIPTION = "按编号在以前做过的那份成品上局部修改：交出每处要改的原文和改成的新文，可以一次交好几处，其余原样不动，生成新的一版。原文要和原稿一字不差，并且只对得上一处。"

    /**
     * No required list, so every filter is optional; type is limited by enum to ppt, word or
     * excel.
     */
    private const val FIND_OUTPUT_PARAMETERS = """
        {
          "type": "object",
          "properties": {
            "keyword": { "type": "string", "description": "标题里的关键词；不限就不填。" },
            "date": { "type": "string", "description": "生成日期，写成 2026-09-25 这样；不限就不填。" },
            "type": { "type": "string", "enum": ["ppt", "word", "excel"], "description": "成品类型；不限就不填。" }
          }
        }
    """

    /**
     * Neither field is required; the schema expects exactly one of id or file, but does not
     * enforce it.
     */
    private const val SEND_OUTPUT_PARAMETERS = """
        {
          "type": "object",
          "properties": {
            "id": { "type": "integer", "description": "find_output 列出的编号。" },
            "file": { "type": "string", "description": "文件名，照生成时回报里写的原样填；编号和文件名填一个就行。" }
          }
        }
    """

    /**
     * The "\\" escape puts a single backslash in the folder path the model sees. The text limits
     * use to explicit requests or task needs.
     */
    private const val LIST_PROJECTS_DESCRIPTION =
        "列出“文档\\小慧项目”里的全部项目（项目名称和最近修改时间），并标出当前进入的是哪一个。" +
            "纯聊天时不要主动使用，只在用户明确要求、或完成用户交给的任务需要了解有哪些项目时才用。"

    /**
     * Without an entered project, the model must name the project; access is limited to the
     * projects folder.
     */
    private const val LIST_PROJECT_FILES_DESCRIPTION =
        "列出项目文件夹里的文件和子文件夹（名字、大小、修改时间），也可以只看其中某个子文件夹。" +
            "进入项目后，不指明项目就看当前项目；没进入项目时（纯聊天），不要主动查看，" +
            "只在用户明确要求、或完成用户交给的任务需要了解某个项目时才用，并指明项目名称。" +
            "“小慧项目”以外的地方看不到。"

    /**
     * Both fields are optional: project defaults to the current project, and folder defaults to
     * the project root.
     */
    private const val LIST_PROJECT_FILES_PARAMETERS =
        """
        {
          "type": "object",
          "properties": {
            "project": { "type": "string", "description": "要看的项目名称。没进入项目时必须填；进入项目后不填就是当前项目。" },
            "folder": { "type": "string", "description": "子文件夹的名字，照清单原样写；不写就是项目文件夹本身。" }
          }
        }
    """

    /**
     * PDF and images go through recognition first; long files are read in parts, by page range for
     * PDFs and by segment for other files.
     */
    private const val READ_PROJECT_FILE_DESCRIPTION =
        "读出项目文件夹里一份文件的内容。纯文本、Word、Excel 直接读；PDF 和图片要先识别。" +
            "文件很长时可以分几次读：PDF 指定从第几页读到第几页，别的文件指定读第几段。" +
            "进入项目后，不指明项目就读当前项目里的文件；没进入项目时（纯聊天），不要主动读取，" +
            "只在用户明确要求、或完成用户交给的任务需要时才读，并指明项目名称。项目文件夹以外的文件读不了。"

    /**
     * Only file is required. pages is a string range such as 1-50, for PDFs only. segment counts
     * 200,000-character parts from the first, so a 450,000-character file has three, the third
     * holding the last 50,000.
     */
    private const val READ_PROJECT_FILE_PARAMETERS =
        """
        {
          "type": "object",
          "properties": {
            "project": { "type": "string", "description": "要看的项目名称。没进入项目时必须填；进入项目后不填就是当前项目。" },
            "file": { "type": "string", "description": "文件名，照清单原样写；在子文件夹里的，连子文件夹一起写。" },
            "deep": { "type": "boolean", "description": "图形图表、公式方程多的，填“是”走深度识别，慢一些；以文字为主的不用填。" },
            "pages": { "type": "string", "description": "只对 PDF 有用：从第几页读到第几页，比如 1-50；不写就从头读到尾。" },
            "segment": { "type": "integer", "description": "只对 PDF 以外的文件有用：文件很长时按每 20 万字分段，写第几段就读第几段；不写就读第一段。" }
          },
          "required": ["file"]
        }
    """

    /**
     * A new project name must not match an existing one, and creation also switches into the new
     * project.
     */
    private const val CREATE_PROJECT_DESCRIPTION =
        "用户要开一个新项目时，按用户给的名称新建：在默认位置建好项目文件夹，并直接切进这个项目。" +
            "新建项目不得与已有项目同名；要进入已有的项目，用进入项目的本事。"

    /**
     * Separates entering a project (to work in it) from just looking at it, which needs no entry.
     */
    private const val ENTER_PROJECT_DESCRIPTION =
        "进入“文档\\小慧项目”里已有的某个项目，进入后界面顶上会显示这个项目。" +
            "用户要你到某个项目里干活，或者要你进入某个项目时，就用这个本事进入；" +
            "用户只是想了解某个项目里有什么、某份文件写了什么时，不必进入，直接查看就行。"

    /**
     * name is required and must match the name as listed for existing projects.
     */
    private const val ENTER_PROJECT_PARAMETERS =
        """
        {
          "type": "object",
          "properties": {
            "name": { "type": "string", "description": "项目名称，照列出全部项目时的名称写。" }
          },
          "required": ["name"]
        }
    """

    /**
     * Same shape as ENTER_PROJECT_PARAMETERS, but the name is taken as the user said it, since the
     * project does not exist yet.
     */
    private const val CREATE_PROJECT_PARAMETERS =
        """
        {
          "type": "object",
          "properties": {
            "name": { "type": "string", "description": "项目名称，照用户说的写。" }
          },
          "required": ["name"]
        }
    """

    /**
     * Moves stay inside the current project, a missing target subfolder is created, and a name
     * clash at the target cancels the move.
     */
    private const val MOVE_PROJECT_FILE_DESCRIPTION =
        "把当前项目文件夹里的一份文件或一个子文件夹，挪进项目里的另一个子文件夹；那个子文件夹还没有，就新建一个。" +
            "用户要把你做好的文件放进某个子文件夹时，做好之后接着用它挪过去。" +
            "只能在项目文件夹里面挪，目标位置已经有同名的就不挪。"

    /**
     * Leaving out to moves the item back to the project root; only file is required.
     */
    private const val MOVE_PROJECT_FILE_PARAMETERS =
        """
        {
          "type": "object",
          "properties": {
            "file": { "type": "string", "description": "要挪的文件或子文件夹，照清单原样写；在子文件夹里的，连子文件夹一起写。" },
            "to": { "type": "string", "description": "挪到哪个子文件夹，照清单原样写，要新建的就写新名字；挪回项目文件夹本身就不写。" }
          },
          "required": ["file"]
        }
    """

    /**
     * Renames in place and refuses when the same location already has that name.
     */
    private const val RENAME_PROJECT_FILE_DESCRIPTION =
        "给当前项目文件夹里的一份文件或一个子文件夹改名，位置不动。同一个地方已经有同名的就不改。"

    /**
     * name is a bare name with no path. Without an extension, the old extension is kept.
     */
    private const val RENAME_PROJECT_FILE_PARAMETERS =
        """
        {
          "type": "object",
          "properties": {
            "file": { "type": "string", "description": "要改名的文件或子文件夹，照清单原样写；在子文件夹里的，连子文件夹一起写。" },
            "name": { "type": "string", "description": "新名字，只写名字、不写位置；扩展名不写就沿用原来的。" }
          },
          "required": ["file", "name"]
        }
    """

    /**
     * Schema with one required integer id; only get_output_source uses it.
     */
    private const val OUTPUT_ID_PARAMETERS =
        """
        {
          "type": "object",
          "properties": {
            "id": { "type": "integer", "description": "find_output 列出的编号。" }
          },
          "required": ["id"]
        }
    """

    /**
     * edits are applied in listed order. An empty revised string deletes the matched original
     * text.
     */
    private const val EDIT_OUTPUT_PARAMETERS =
        """
        {
          "type": "object",
          "properties": {
            "id": { "type": "integer", "description": "find_output 列出的编号。" },
            "edits": {
              "type": "array",
              "description": "要改的地方，一处一条，按先后排。",
              "items": {
                "type": "object",
                "properties": {
                  "original": { "type": "string", "description": "原稿里要改的原文，一字不差。" },
                  "revised": { "type": "string", "description": "改成的新文；要删去就写空。" }
                },
                "required": ["original", "revised"]
              }
            }
          },
          "required": ["id", "edits"]
        }
    """

    /**
     * Describes a gate on export_word like the PPT one; export_word is named in the text.
     */
    private const val READ_WORD_SPEC_DESCRIPTION =
        "当用户要你写word文档时，第一件事就是用这个工具，它会把word文档的写作规范完整交给你。读完再动手——没读过规范就调 export_word，会被挡回来。"

    /**
     * markdown is required and uses up to six heading levels. title falls back to the first
     * top-level heading.
     */
    private const val EXPORT_WORD_PARAMETERS =
        """
        {
          "type": "object",
          "properties": {
            "markdown": {
              "type": "string",
              "description": "文档正文，markdown格式。井号标题最多六级。"
            },
            "title": {
              "type": "string",
              "description": "文件名用的标题，不写就从一级标题取。"
            }
          },
          "required": ["markdown"]
        }
    """

    /**
     * Numbers used in calculations go in as numbers with units in the header. Codes go in as text,
     * and no formulas are written.
     */
    private const val EXPORT_EXCEL_DESCRIPTION =
        "当用户明确要求你把数据整理成 Excel 表格时，就用这个工具。" +
            "当任务中有较多可以结构化的数据、用户可能需要自己再计算或再加工时，你也可以主动向用户建议是否要出一份 Excel 表格，得到用户同意后再使用。" +
            "你交给这个工具的是若干张工作表，每张表有一个名称、一行表头和若干数据行。" +
            "凡是参与计算的数值必须按数字提交，不要写成带单位、带千分位符号或带百分号的文字，单位写在表头里；" +
            "凡是编号、代码这类不参与计算的内容按文字提交。" +
            "这个工具只负责把你给的数据放进格子，不做任何计算，公式由用户自己在 Excel 中添加。"


    /**
     * Image generation, one image per call. The prompt must follow the conventions of the external
     * text-to-image model the text names.
     */
    private const val GENERATE_IMAGE_DESCRIPTION =
        "当用户明确要求你画一张图或生成一张图片时，就用这个工具，一次只画一张，你必须将用户的要求转换成专业的图片生成提示词交给这个工具，这个工具所生成的图片质量完全取决于你的提示词质量，我们现在是通过API Key接口调用通义万相的文生图大模型的图片生成能力，所以你的提示词必须完全按它的要求及标准进行编写。"

    /**
     * prompt is the only field and it is required.
     */
    private const val GENERATE_IMAGE_PARAMETERS = """
        {
          "type": "object",
          "properties": {
            "prompt": {
              "type": "string",
              "description": "画图提示词。按目标模型的规范编写，越具体画得越准。"
            }
          },
          "required": ["prompt"]
        }
    """

    /**
     * Stores content permanently in the knowledge base.
     */
    private const val SAVE_TO_KNOWLEDGE_DESCRIPTION =
        "把一段内容存进知识库，长期保留，以后可以查到。"

    /**
     * Only content is required; the title should be a summary of up to 20 characters.
     */
    private const val SAVE_TO_KNOWLEDGE_PARAMETERS = """
        {
          "type": "object",
          "properties": {
            "content": {
              "type": "string",
              "description": "要存的内容原文。"
            },
            "title": {
              "type": "string",
              "description": "用自然语义对全文理解之后进行归纳与提炼后生成，字数控制在20个字符之内。"
            }
          },
          "required": ["content"]
        }
    """

    /**
     * Only query is required. time_window takes start and end dates in year-month-day form, and
     * sites holds at most 5 domains; maxItems is a schema limit only.
     */
    private const val WEB_SEARCH_PARAMETERS = """
        {
          "type": "object",
          "properties": {
            "query": {
              "type": "string",
              "description": "按自然语义充分理解用户的话语、建议、描述、任务指令或问题后设计搜索关键词，关键词必须精准且能覆盖话题包含的所有要求与信息。"
            },
            "time_window": {
              "type": "object",
              "description": "只要某段时间里发布的内容时填，写起止日期，格式为 年-月-日；不限时间就不填。",
              "properties": {
                "start": { "type": "string" },
                "end": { "type": "string" }
              }
            },
            "sites": {
              "type": "array",
              "items": { "type": "string" },
              "maxItems": 5,
              "description": "只想在某几个网站里搜时填，写网站域名，最多 5 个；不限网站就不填。"
            }
          },
          "required": ["query"]
        }
    """

    /**
     * Reads the full text of a page when search snippets are not enough or the user gives a URL.
     */
    private const val READ_WEBPAGE_DESCRIPTION =
        "用来打开一个网页，读取它的正文。联网搜索给出的片段不够完整、需要看原文时，或者用户直接给了网址时，用它把网页正文读回来。"

    /**
     * Both fields are required. focus is used to pick the relevant part of a long page.
     */
    private const val READ_WEBPAGE_PARAMETERS = """
        {
          "type": "object",
          "properties": {
            "url": {
              "type": "string",
              "description": "要读取的网页的完整网址，以 http:// 或 https:// 开头。"
            },
            "focus": {
              "type": "string",
              "description": "你想从这一页里找什么，用一句话说清楚；网页太长时，会按它挑出最相关的部分给你。"
            }
          },
          "required": ["url", "focus"]
        }
    """

    /**
     * rows is an array of arrays with no item type, so one row can mix numbers and strings. sheets
     * is the only required top-level field.
     */
    private const val EXPORT_EXCEL_PARAMETERS = """
        {
          "type": "object",
          "properties": {
            "sheets": {
              "type": "array",
              "description": "若干张工作表，按顺序排。",
              "items": {
                "type": "object",
                "properties": {
                  "name": { "type": "string", "description": "这张表的名称。" },
                  "header": {
                    "type": "array",
                    "description": "表头那一行，单位写在这里。",
                    "items": { "type": "string" }
                  },
                  "rows": {
                    "type": "array",
                    "description": "数据行。参与计算的数值写成数字，编号代码写成文字。",
                    "items": { "type": "array" }
                  }
                },
                "required": ["name", "header", "rows"]
              }
            },
            "title": {
              "type": "string",
              "description": "文件名用的标题，不写就用默认名。"
            }
          },
          "required": ["sheets"]
        }
    """

    /**
     * Sets the markdown page model: the top-level heading titles the deck, each second-level
     * heading is a slide, and list items are its points. It names read_ppt_spec.
     */
    private const val GENERATE_PPT_DESCRIPTION =
        "把你写好的PPT文稿交给这个工具，它会做成一份可以直接打开、直接编辑的PPT文件。文稿用 markdown 写：一级标题是整份的题目，二级标题各是一页，列表项是这一页的要点。写法与边界见 read_ppt_spec 给你的那份规范。"

    /**
     * markdown is required. As with export_word, title falls back to the first top-level heading.
     */
    private const val GENERATE_PPT_PARAMETERS = """
        {
          "type": "object",
          "properties": {
            "markdown": {
              "type": "string",
              "description": "PPT文稿，markdown格式。标题层级决定分页。"
            },
            "title": {
              "type": "string",
              "description": "文件名用的标题，不写就从一级标题取。"
            }
          },
          "required": ["markdown"]
        }
    """

    /**
     * Consult first, then answer questions about features, settings, billing, accounts or data
     * safety; this is the one tool with recordsToolTrace false.
     */
    private const val READ_USER_GUIDE_DESCRIPTION =
        "查阅小慧的使用说明，包括帮助中心的常见问答、小慧的功能介绍和数据安全须知。用户问到小慧的功能、用法、设置、收费、账号、数据安全等问题时先用它查阅，再依据查到的内容回答。"

    /**
     * Searches the raw conversation, including arguments sent to tools, to recover content that
     * memory has shortened or dropped.
     */
    private const val SEARCH_CHAT_HISTORY_DESCRIPTION =
        "检索你和用户的会话原文，包括你调用工具时交给工具的内容。短期记忆里只留了要点的长内容，以及超出短期记忆范围的往事，都可以用它找回来。"

    /**
     * A single required query field.
     */
    private const val SEARCH_CHAT_HISTORY_PARAMETERS = """
        {
          "type": "object",
          "properties": {
            "query": {
              "type": "string",
              "description": "检索关键词，按自然语义提取。"
            }
          },
          "required": ["query"]
        }
    """

    /**
     * Searches the summaries within any given time range, widens the range when nothing matches,
     * and falls back to search_chat_history last.
     */
    private const val RECALL_DESCRIPTION =
        "根据用户的要求去会话提要中搜索与要求中提到的事情相同的内容，如果用户的要求中有提到明确或大概的时间范围，首先在这个范围内检索，如果在这个时间范围内检索不到相符的信息就逐步扩大检索范围再找；会话提要里确实找不到，就改用search_chat_history到会话原文里找。"

    /**
     * days is optional and limits the search to the most recent N days.
     */
    private const val RECALL_PARAMETERS = """
        {
          "type": "object",
          "properties": {
            "query": {
              "type": "string",
              "description": "要找的事情。"
            },
            "days": {
              "type": "integer",
              "description": "只在最近多少天里找。用户提到时间范围时填它；没提就不填。"
            }
          },
          "required": ["query"]
        }
    """

    /**
     * A fact's id must first be found with recall_user_profile, which this text names.
     */
    private const val MANAGE_MEMORY_DESCRIPTION =
        "当用户指出你记错了某件事、或要你忘掉某件事时，用这个工具改正或删除那条会话提要。先用 recall_user_profile 找到那条，拿到它的编号再来改。"

    /**
     * action is a plain string with no enum. The three values correct, forget and reject appear
     * only in the description, and newValue applies only to correct.
     */
    private const val MANAGE_MEMORY_PARAMETERS = """
        {
          "type": "object",
          "properties": {
            "factId": {
              "type": "string",
              "description": "那条会话提要的编号，从 recall_user_profile 的结果里取。"
            },
            "action": {
              "type": "string",
              "description": "correct=改正内容，forget=忘掉这条，reject=用户说这是错的、以后也别再记。"
            },
            "newValue": {
              "type": "string",
              "description": "action 为 correct 时填改正后的内容。"
            }
          },
          "required": ["factId", "action"]
        }
    """

    /**
     * Only drafts a letter for the user to review and send. It must not be used in the same reply
     * that asks whether to write.
     */
    private const val WRITE_TO_DEVELOPER_DESCRIPTION =
        "替用户写一封信给小慧的开发工程师，可以是使用问题的咨询、故障反馈，也可以是意见建议或功能需求。用户说的技术人员、开发团队、开发工程师、设计师等，指的都是这封信的收信人。只在用户明确同意或明确要求写信之后使用；不要在询问用户要不要写信的同一次回复里使用。调用后信稿会附在你这条回复的下面，由用户查看、修改、填写回复邮箱并亲自决定是否发送；用户不点发送，信就不会发出。"

    /**
     * Both fields are required; the subject is limited to 30 characters in the text only.
     */
    private const val WRITE_TO_DEVELOPER_PARAMETERS = """
        {
          "type": "object",
          "properties": {
            "subject": {
              "type": "string",
              "description": "这封信的主题，一句话，30字以内。"
            },
            "body": {
              "type": "string",
              "description": "信的正文。问题类的写用户遇到的问题、发生在手机还是电脑上、已经试过的办法、你查到的情况；意见建议类的写用户的意见或希望的功能、使用场景和理由。只写与这件事有关的内容。"
            }
          },
          "required": ["subject", "body"]
        }
    """

    /**
     * Marker syntax for export_word. [图表:...] for a chart and [内容图:...] for an image must end a
     * paragraph, and the description becomes the numbered caption. Charts must be drawn first or
     * their slot stays empty.
     */
    private val EXPORT_WORD_IMAGES =
        """
文稿里可以插图表和图片。图表和图片对 word 来讲不是必需品，要不要加由内容决定：凡内容涉及数据对比或分析、实物展示、操作流程与程序说明、空间布局描述等，就要尽量加上相应的图表或图片。

记号写法必须一字不差：图表用 [图表:这张图说明什么]，图片用 [内容图:图片名称]。两种记号都必须直接接在某一段文字的末尾，不要另起一行——图就插在那一段后面。

图表必须先用画图表的工具真画出来才嵌得进文档，只标记号而没有画，那个位置会空着。图片可以从本地图库里挑，也可以用你在这次对话里画的图、或用户放在当前项目文件夹里的图片，名称都要照原样写，怎么挑见 read_word_spec 给你的那份规范；图库里找不到贴合的，就挑一张描述中性的图片占位，并在记号的描述里注明请用户换成真实项目图片——用户看到一张不相干的图摆在文字下面，如果不说明是占位，他会以为是你能力不行。

记号里那段描述会印成图下方的题注，所以每一张图都要写，而且要写得像一句题注。编号由工具自己连排，你不必写。题注印出来是这个样子：
图 3　厂区平面示意
图 4　厂区平面示意（占位图，请替换为项目实拍）
"""

    /**
     * A plain val, not const, because it calls trim() and concatenates. Object properties
     * initialize in order, so this and EXPORT_WORD_IMAGES must stay above tools, or the
     * export_word entry would get null.
     */
    private val EXPORT_WORD_DESCRIPTION =
        """
当用户明确要求你把内容整理成 Word 文档时，就用这个工具。当任务比较正式、内容较长或用户可能需要保存留档时，你也可以主动向用户建议是否要出一份 Word 文档，得到用户同意后再使用。你交给这个工具的是一份 Markdown 文稿：用井号标记标题层级，最多六级；正文分段写；表格用 Markdown 表格写；需要插入图表的位置用图表记号标注，需要插入图片的位置用内容图记号标注。文稿的内容组织与逻辑才是这份文档的价值所在，排版由工具负责，字号、页边距和分页你都不必关心。
        """.trim() + "\n\n" + EXPORT_WORD_IMAGES.trim()

    /** 完整能力目录。 */
    val tools: List<ToolCapability> = listOf(
        ToolCapability(
            "web_search", WEB_SEARCH_DESCRIPTION, WEB_SEARCH_PARAMETERS,
            "web_search", true, Capability.SEARCH,
        ),
        ToolCapability(
            "read_webpage", READ_WEBPAGE_DESCRIPTION, READ_WEBPAGE_PARAMETERS,
            "read_webpage", true, Capability.SEARCH,
        ),
        ToolCapability(
            "get_knowledge_catalog", CATALOG_DESCRIPTION, NO_PARAMETERS,
            "knowledge_catalog", true, null,
        ),
        ToolCapability(
            "read_knowledge_document", READ_DOCUMENT_DESCRIPTION, READ_DOCUMENT_PARAMETERS,
            "knowledge_read", true, null,
        ),
        ToolCapability(
            "search_knowledge", SEARCH_KNOWLEDGE_DESCRIPTION, SEARCH_KNOWLEDGE_PARAMETERS,
            "knowledge_search", true, null,
        ),
        ToolCapability(
            "render_chart", RENDER_CHART_DESCRIPTION, RENDER_CHART_PARAMETERS,
            "render_chart", true, null,
        ),
        ToolCapability(
            "read_ppt_spec", READ_PPT_SPEC_DESCRIPTION, NO_PARAMETERS,
            "check_layout", true, null,
        ),
        ToolCapability(
            "preview_ppt_layout", PREVIEW_PPT_LAYOUT_DESCRIPTION, PREVIEW_PPT_LAYOUT_PARAMETERS,
            "check_layout", true, null,
        ),
        ToolCapability(
            "generate_ppt", GENERATE_PPT_DESCRIPTION, GENERATE_PPT_PARAMETERS,
            "generate_ppt", true, null,
        ),
        ToolCapability(
            "read_word_spec", READ_WORD_SPEC_DESCRIPTION, NO_PARAMETERS,
            "check_layout", true, null,
        ),
        ToolCapability(
            "export_word", EXPORT_WORD_DESCRIPTION, EXPORT_WORD_PARAMETERS,
            "export_word", true, null,
        ),
        ToolCapability(
            "export_excel", EXPORT_EXCEL_DESCRIPTION, EXPORT_EXCEL_PARAMETERS,
            "export_excel", true, null,
        ),
        ToolCapability(
            "find_output", FIND_OUTPUT_DESCRIPTION, FIND_OUTPUT_PARAMETERS,
            "find_output", true, null,
        ),
        ToolCapability(
            "send_output", SEND_OUTPUT_DESCRIPTION, SEND_OUTPUT_PARAMETERS,
            "find_output", true, null,
        ),
        ToolCapability(
            "get_output_source", GET_OUTPUT_SOURCE_DESCRIPTION, OUTPUT_ID_PARAMETERS,
            "find_output", true, null,
        ),
        ToolCapability(
            "edit_output", EDIT_OUTPUT_DESCRIPTION, EDIT_OUTPUT_PARAMETERS,
            null, true, null,
        ),
        ToolCapability(
            "read_user_guide", READ_USER_GUIDE_DESCRIPTION, NO_PARAMETERS,
            "user_guide", false, null,
        ),
        ToolCapability(
            "write_to_developer", WRITE_TO_DEVELOPER_DESCRIPTION, WRITE_TO_DEVELOPER_PARAMETERS,
            "write_letter", true, null,
        ),
        ToolCapability(
            "ask_image_options", ASK_IMAGE_OPTIONS_DESCRIPTION, NO_PARAMETERS,
            null, true, Capability.IMAGE_GEN,
        ),
        ToolCapability(
            "generate_image", GENERATE_IMAGE_DESCRIPTION, GENERATE_IMAGE_PARAMETERS,
            "generate_image", true, Capability.IMAGE_GEN,
        ),
        ToolCapability(
            "save_to_knowledge", SAVE_TO_KNOWLEDGE_DESCRIPTION, SAVE_TO_KNOWLEDGE_PARAMETERS,
            "save_knowledge", true, null,
        ),
        ToolCapability(
            "search_chat_history", SEARCH_CHAT_HISTORY_DESCRIPTION, SEARCH_CHAT_HISTORY_PARAMETERS,
            "chat_search", true, null,
        ),
        ToolCapability(
            "fetch_tool_result", FETCH_TOOL_RESULT_DESCRIPTION, FETCH_TOOL_RESULT_PARAMETERS,
            "fetch_full", true, null,
        ),
        ToolCapability(
            "recall_user_profile", RECALL_DESCRIPTION, RECALL_PARAMETERS,
            "recall_memory", true, null,
        ),
        ToolCapability(
            "manage_memory", MANAGE_MEMORY_DESCRIPTION, MANAGE_MEMORY_PARAMETERS,
            "manage_memory", true, null,
        ),
        ToolCapability(
            "list_projects", LIST_PROJECTS_DESCRIPTION, NO_PARAMETERS,
            "project_list", true, null,
        ),
        ToolCapability(
            "list_project_files", LIST_PROJECT_FILES_DESCRIPTION, LIST_PROJECT_FILES_PARAMETERS,
            "project_files", true, null,
        ),
        ToolCapability(
            "read_project_file", READ_PROJECT_FILE_DESCRIPTION, READ_PROJECT_FILE_PARAMETERS,
            "knowledge_read", true, null,
        ),
        ToolCapability(
            "create_project", CREATE_PROJECT_DESCRIPTION, CREATE_PROJECT_PARAMETERS,
            "project_create", true, null,
        ),
        ToolCapability(
            "enter_project", ENTER_PROJECT_DESCRIPTION, ENTER_PROJECT_PARAMETERS,
            "project_enter", true, null,
        ),
        ToolCapability(
            "move_project_file", MOVE_PROJECT_FILE_DESCRIPTION, MOVE_PROJECT_FILE_PARAMETERS,
            "project_tidy", true, null,
        ),
        ToolCapability(
            "rename_project_file", RENAME_PROJECT_FILE_DESCRIPTION, RENAME_PROJECT_FILE_PARAMETERS,
            "project_tidy", true, null,
        ),
    )

    /** 工具执行器表。 */
    private val executors = ConcurrentHashMap<String, ToolExecutor>()

    // 注册期检查工具名无重名，同名工具即装配期错误。
    init {
        // Groups entries by id and keeps any id seen more than once. For example, two entries with
        // id "find_output" would give {find_output}. Only ids are checked, so shared phaseKeys
        // like "find_output" are allowed.
        val duplicated = tools.groupBy { it.id }.filterValues { it.size > 1 }.keys
        // Fails object initialization with IllegalArgumentException, so the first access to the
        // registry fails instead of byName later picking one entry arbitrarily.
        require(duplicated.isEmpty()) { "能力注册表存在重名工具：$duplicated" }
    }

    /**
     * Returns the same list as tools, built with listOf and not wrapped as mutable.
     */
    fun allTools(): List<ToolCapability> = tools

    /**
     * 注册工具执行体。[id] 必须已在 [tools] 登记，否则抛 IllegalArgumentException。
     */
    fun attachExecutor(id: String, executor: ToolExecutor) {
        // Refuses ids not in the catalogue, so enabledTools can never see an executor for an
        // unknown tool.
        require(byName(id) != null) { "尝试为未登记的工具[$id]挂接执行体——请先在 CapabilityRegistry 登记它" }
        // A second attach for the same id replaces the earlier executor. ConcurrentHashMap allows
        // attaching and lookups from different threads without an extra lock.
        executors[id] = executor
    }

    /**
     * Returns null when no executor has been attached for the id, including unknown ids.
     */
    fun executorOf(id: String): ToolExecutor? = executors[id]

    /**
     * Only checks that an executor is present; it says nothing about gateway capabilities.
     */
    fun isAttached(id: String): Boolean = executors.containsKey(id)

    /**
     * Linear, case-sensitive scan. It returns at most one match, because init rejects duplicate
     * ids, and null for any name not listed.
     */
    fun byName(name: String): ToolCapability? = tools.firstOrNull { it.id == name }

    /**
     * 「可用」的工具：它的 [ToolCapability.requiredCapability]（若有）在 [gateway] 上可用、**且**
     * 执行体已挂接（[attachExecutor]）。
     */
    fun enabledTools(gateway: ModelGateway): List<ToolCapability> = tools.filter { tool ->
        val capabilityReady = tool.requiredCapability == null || gateway.isAvailable(tool.requiredCapability)
        // Both conditions must hold. web_search with an executor is still dropped if the gateway
        // lacks SEARCH, and render_chart, which has no required capability, is kept once attached.
        // toolSpecsFor keeps only id, description and schema, dropping phaseKey and the trace
        // flag.
        capabilityReady && isAttached(tool.id)
    }

    /**
     * 把「可用」的工具映射成 [ToolSpec] 列表。
     */
    fun toolSpecsFor(gateway: ModelGateway): List<ToolSpec> =
        enabledTools(gateway).map { ToolSpec(it.id, it.description, it.parametersJson) }
}
