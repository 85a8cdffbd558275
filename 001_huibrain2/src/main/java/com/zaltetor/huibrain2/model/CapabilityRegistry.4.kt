package com.zaltetor.huibrain2.model

import java.util.concurrent.ConcurrentHashMap

/**
 * The constructor is private, so the class is never instantiated and all state is reached through
 * the companion object.
 */
class CapabilityRegistry private constructor() {

    /**
     * Contract for running one tool. It takes the call's arguments as JSON text and returns the
     * result as a string.
     */
    interface ToolExecutor {
        suspend fun execute(argumentsJson: String): String
    }

    /**
     * Every schema below is JSON text inside a Kotlin raw string, where "$" still starts a
     * template. A literal dollar sign would need to be written as ${'$'}.
     */
    companion object {
        // 工具无需参数时使用的空对象 schema
        private const val EMPTY_PARAMETERS = "{\"type\": \"object\", \"properties\": {}}"

        private const val GENERATE_IMAGE_DESCRIPTION =
            "当用户明确要求你画一张图或生成一张图片时，就用这个工具，一次只画一张，你必须将用户的要求转换成专业的图片生成提示词交给这个工具，这个工具所生成的图片质量完全取决于你的提示词质量，我们现在是通过API Key接口调用通义万相的文生图大模型的图片生成能力，所以你的提示词必须完全按它的要求及标准进行编写。"

        /**
         * The indentation and line breaks carried by raw strings are insignificant JSON
         * whitespace, so trimming them is not required.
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

        private const val SAVE_TO_KNOWLEDGE_DESCRIPTION =
            "把一段内容存进知识库，长期保留，以后可以查到。"

        /**
         * Only content is required. The 20-character limit on title is stated in prose and is not
         * enforced by the schema.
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
         * Only query is required. The date format for start and end appears only in the
         * description, while the cap of 5 sites is also set as maxItems.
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

        private const val READ_WEBPAGE_DESCRIPTION =
            "用来打开一个网页，读取它的正文。联网搜索给出的片段不够完整、需要看原文时，或者用户直接给了网址时，用它把网页正文读回来。"

        /**
         * Both url and focus are required, so a call that gives only a URL does not match this
         * schema.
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

        private const val EXPORT_EXCEL_DESCRIPTION =
            "把你整理好的表格数据交给这个工具，它会做成一份可以直接打开的Excel表格。数据直接给它，它只负责排版成表，表格的行列关系全由它按你来。你可以写多张表、会自动配上每张列数的表格数据文件。\n"
        /**
         * Each row's items are typed only as "array" with no element type, so a cell may be a
         * number or a string. The description asks for numbers where values are calculated and
         * text for codes.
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
         * This text refers to read_ppt_spec by its literal name, so renaming that tool means
         * editing this string too.
         */
        private const val GENERATE_PPT_DESCRIPTION =
            "把你写好的PPT文稿交给这个工具，它会做成一份可以直接打开、直接编辑的PPT文件。文稿用 markdown 写：一级标题是整份的题目，二级标题各是一页，列表项是这一页的要点。写法与边界见 read_ppt_spec 给你的那份规范。"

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

        private const val READ_USER_GUIDE_DESCRIPTION =
            "查阅小慧的使用说明，包括帮助中心的常见问答、小慧的功能介绍和数据安全须知。用户问到小慧的功能、用法、设置、收费、账号、数据安全等问题时先用它查阅，再依据查到的内容回答。"

        private const val SEARCH_CHAT_HISTORY_DESCRIPTION =
            "检索你和用户的会话原文，包括你调用工具时交给工具的内容。短期记忆里只留了要点的长内容，以及超出短期记忆范围的往事，都可以用它找回来。"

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
         * This names search_chat_history as the fallback, so that tool name must stay in step with
         * this text.
         */
        private const val RECALL_DESCRIPTION =
            "根据用户的要求去会话提要中搜索与要求中提到的事情相同的内容，如果用户的要求中有提到明确或大概的时间范围，首先在这个范围内检索，如果在这个时间范围内检索不到相符的信息就逐步扩大检索范围再找；会话提要里确实找不到，就改用search_chat_history到会话原文里找。"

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
         * This points to recall_user_profile by name for getting the factId, so the two tools are
         * coupled through this text.
         */
        private const val MANAGE_MEMORY_DESCRIPTION =
            "当用户指出你记错了某件事、或要你忘掉某件事时，用这个工具改正或删除那条会话提要。先用 recall_user_profile 找到那条，拿到它的编号再来改。"

        /**
         * action is a free string with no enum. The allowed values correct, forget and reject, and
         * the rule that newValue only applies to correct, exist only in the descriptions.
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

        private const val WRITE_TO_DEVELOPER_DESCRIPTION =
            "替用户写一封信给小慧的开发工程师，可以是使用问题的咨询、故障反馈，也可以是意见建议或功能需求。用户说的技术人员、开发团队、开发工程师、设计师等，指的都是这封信的收信人。只在用户明确同意或明确要求写信之后使用；不要在询问用户要不要写信的同一次回复里使用。调用后信稿会附在你这条回复的下面，由用户查看、修改、填写回复邮箱并亲自决定是否发送；用户不点发送，信就不会发出。"

        /**
         * Both fields are required. The 30-character limit on subject is not expressed in the
         * schema.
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
         * Built once when the companion object initializes, as a read-only list whose order is the
         * order the tools are declared in. Each name is the exact string the model uses to call
         * the tool, and several descriptions quote other tool names, so renames must be made
         * everywhere at once. The allowed titles for get_knowledge_text are listed only in its
         * description, not as an enum. EMPTY_PARAMETERS is shared by read_user_guide,
         * read_app_user_guide and read_ppt_spec.
         */
        val tools: List<ToolCapability> = listOf(
            ToolCapability(
                name = "generate_image",//生成图片
                description = GENERATE_IMAGE_DESCRIPTION,
                parameters = GENERATE_IMAGE_PARAMETERS
            ),
            ToolCapability(
                name = "save_to_knowledge",//存进知识库
                description = SAVE_TO_KNOWLEDGE_DESCRIPTION,
                parameters = SAVE_TO_KNOWLEDGE_PARAMETERS
            ),
            ToolCapability(
                name = "web_search",//联网搜索
                description = "联网搜索最新信息。每当用户用到以下任一类词语，禁止直接用你的内在知识回复，必须先调用本工具查证后再回答：一是全网或最近没出现过的热梗或缩写，如'集美、爷青结、浪姐、入关、圈粉、出圈、爆、拿捏、绝绝子、内卷、躺平、打工人、纳豆人、小镇做题家、民科、赢麻了、拉满';二是时间正在变的事实，如'谁是、多少钱、股价、天气、疫情、票房、排名、谁赢了体育比赛、赛事比分';三是动手要碰的外部世界（搬运、网页自动化或图像编辑等），先把要太空读透，再依网页对上目标与事实才下手；四是用户口语里的地点、人物或事物小题，他多半打了错字或囫囵省略，必须查证准了再继续；五是'最新、最近、今天、近期'这类强调新鲜度——一切有隔面孔上面有新的人，重大外部'有没有新动静'的问题更需要查证后才能继续回复。面对这些从来不要'当作课外知识，靠平时记着'，搜证比凭记忆硬接考现靠谱，哪怕用户问得像'懂的样子'。",
                parameters = WEB_SEARCH_PARAMETERS
            ),
            ToolCapability(
                name = "read_webpage",//读网页正文
                description = READ_WEBPAGE_DESCRIPTION,
                parameters = READ_WEBPAGE_PARAMETERS
            ),
            ToolCapability(
                name = "generate_excel",
                description = EXPORT_EXCEL_DESCRIPTION,
                parameters = EXPORT_EXCEL_PARAMETERS
            ),
            ToolCapability(
                name = "get_knowledge_text",//读知识库
                description = "按需读取小慧云端知识库条目的完整原文。知识库摘要索引已在你上下文中，当你判断某个条目值得细看时调用，按条目标题传入这一个：local-chat-history（本机全部会话，你的用户画像就从它归纳而来）、faq（帮助中心常见问答，每遇使用或产品相关的问题必查）、capability（全能力说明，小慧的本地能力与十二款智能设备）、qiaomin（桥梁，与小慧发生联结的设备名录、三协议与待核实清单）、devices（十二款智能设备的全量功能源码）、user-guide（可向用户解释的使用说明），需要了解某个智能硬件、IOT或别的什么设备的具体情况也必须到该知识中检索。",
                parameters = """{"type":"object","properties":{"title":{"type":"string","description":"条目标题，只传一个：capability / devices / faq / user-guide / qiaomin / local-chat-history。"}},"required":["title"]}"""
            ),
            ToolCapability(
                name = "search_chat_history",//检索会话原文
                description = SEARCH_CHAT_HISTORY_DESCRIPTION,
                parameters = SEARCH_CHAT_HISTORY_PARAMETERS
            ),
            ToolCapability(
                name = "recall_user_profile",//检索会话提要
                description = RECALL_DESCRIPTION,
                parameters = RECALL_PARAMETERS
            ),
            ToolCapability(
                name = "manage_memory",//改正或删除会话提要
                description = MANAGE_MEMORY_DESCRIPTION,
                parameters = MANAGE_MEMORY_PARAMETERS
            ),
            ToolCapability(
                name = "read_user_guide",//查阅使用说明
                description = READ_USER_GUIDE_DESCRIPTION,
                parameters = EMPTY_PARAMETERS
            ),
            ToolCapability(
                name = "write_to_developer",//写信给开发者
                description = WRITE_TO_DEVELOPER_DESCRIPTION,
                parameters = WRITE_TO_DEVELOPER_PARAMETERS
            ),
            ToolCapability(
                name = "read_app_user_guide",//读用户指南
                description = "查阅用户指南，其中包括对于应用界面的说明、操作方法和问题的解答，当用户询问有关于应用资讯或操作疑问时应优先阅读此文再回答，阅读后可按用户的问题给与解答。",
                parameters = EMPTY_PARAMETERS
            ),
            ToolCapability(
                name = "write_report",//写分析报告
                description = "写一份分析问题的报告。第一步是索取必要资料：会话记录和工具的原始返回由系统自动寻到报告里，不必填；用户的个人信息、健康或工作资料等，先列给用户、等他提供或同意提供后再写。资料齐了要写评估，评估后才能给方案或建议。已有的信息要当真，查不到的当象征性存疑，保持逻辑严密。能当场直接回复来分析、看用户提供的信息就把报告直接写给他；要对照小慧外部的知识库、按小慧编辑的格式用大模型应用查看并输出分析时，就用这个工具把必要的分析参考整理成报告交给用户下载。",
                parameters = """
        {
          "type": "object",
          "properties": {
            "title": {
              "type": "string",
              "description": "文件名用的标题，用户给过名字时用用户的。"
            },
            "sections": {
              "type": "array",
              "description": "报告的各节。一节是写给用户看的那部分，另一节是参考资料的记录。",
              "items": {
                "type": "object",
                "properties": {
                  "heading": { "type": "string" },
                  "content": { "type": "string" }
                },
                "required": ["heading", "content"]
              }
            }
          },
          "required": ["sections"]
        }
    """
            ),
            ToolCapability(
                name = "read_ppt_spec",//读PPT规范
                description = "查阅小慧出PPT文稿时遵循的规范。要写PPT、做演示文稿或路演材料前，先用它读一遍再动笔，内容就用这份规范来写，作为写好PPT各页的标准来严格遵循。",
                parameters = EMPTY_PARAMETERS
            ),
            ToolCapability(
                name = "generate_ppt",//写PPT
                description = GENERATE_PPT_DESCRIPTION,
                parameters = GENERATE_PPT_PARAMETERS
            )
        )

        /**
         * Keyed by String. ConcurrentHashMap allows concurrent reads and writes without external
         * locking, and it rejects null keys and null values.
         */
        private val executors = ConcurrentHashMap<String, ToolExecutor>()

    }
}
