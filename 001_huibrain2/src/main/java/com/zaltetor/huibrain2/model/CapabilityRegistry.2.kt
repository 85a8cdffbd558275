package com.zaltetor.huibrain2.model

// Tool descriptions and JSON parameter schemas for the chart, PPT and output-lookup tools.
object CapabilityRegistry {

    /**
     * Only "type" is required. One data set goes in items; several go in categories plus series,
     * where each values list must match categories in count and order. A null value leaves a gap
     * on the chart instead of being drawn as 0.
     */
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

    private const val ASK_IMAGE_OPTIONS_DESCRIPTION = "当用户要你画图，而你还不知道他要什么规格和风格时，要用这个工具问他。用了它之后，输入框上方会出现规格和风格的选项，用户勾完再发给你。拿到规格和风格之后，你要连同提示词一起发给 generate_image 画图。用了这个工具之后，还会把画图提示词的写作规范一并给你，写提示词之前先通读一遍。"

    /**
     * The text tells the model that generate_ppt is refused until this tool has run, so that
     * promise must stay in step with how generate_ppt is gated.
     */
    private const val READ_PPT_SPEC_DESCRIPTION = "当用户要你做PPT时，第一件事就是用这个工具，它会把PPT的写作规范和生成工具的功能边界完整交给你。读完再动手——没读过规范就调 generate_ppt，会被挡回来。"

    /**
     * This text promises the same refusal for a skipped layout preview, so it too must match the
     * generate_ppt gate.
     */
    private const val PREVIEW_PPT_LAYOUT_DESCRIPTION = "文稿写好之后、生成PPT之前，用这个工具预排一遍。它会把每一页排出来什么样告诉你：哪几页是并排卡片、每张卡还剩多少空、哪几页内容装不下、哪几页留白过大。拿到回执之后照版面审美的四条标准对一遍，再决定改哪儿、哪几页配卡图。没预排过就调 generate_ppt，会被挡回来。"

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

    private const val FETCH_TOOL_RESULT_DESCRIPTION = "用于帮你取回你要检索的工具调用记录的完整内容或完整结果时使用。参数：那条记录的字数。"

    /**
     * chars is the only key. Its value is the N in the "内容共 N 字" or "结果共 N 字" phrase, so that
     * phrase must keep this wording wherever records are written.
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
     * This lays out the workflow. find_output feeds send_output, and get_output_source feeds
     * edit_output. Finished files are never sent automatically.
     */
    private const val FIND_OUTPUT_DESCRIPTION = "按日期、标题关键词或类型（PPT、Word、Excel），查以前做过的成品，列出编号、时间、类型、文件名。用户要以前做过的成品时，先用 find_output 按日期、标题或类型查出来，再用 send_output 把原件推给用户。用户对以前某份成品整体满意、只要求作局部修改或调整时，不要整份重做：先用 get_output_source 取回那一份当时的原稿，看准要改的原文。用 edit_output 交出每处的原文和新文，其余一字不动；要加页、调顺序或整节重写的，在取回的原稿上改好，整份交给生成工具。图表照原来的名字引用，不用重画；要改哪张图表的数据，就只重画那一张，名字不变。你做出来的每一份 PPT、Word、Excel，都会自动记进成品台账，不用另外登记；编号长期不变，隔多久都能按编号查出来、推给用户、取回原稿。原件被清理了，原稿也还在，可以取回原稿重新生成。做好或改好的文件不会自动发给用户，要给用户就用 send_output 推过去。"

    private const val SEND_OUTPUT_DESCRIPTION = "按编号或文件名，把做好的那份成品原件发给用户。"

    private const val GET_OUTPUT_SOURCE_DESCRIPTION = "按编号取回那份成品当时用的原稿或原数据全文，用来在原稿上局部修改。"

    /**
     * Each original passage must match the source exactly and occur only once.
     */
    private const val EDIT_OUTPUT_DESCRIPTION = "按编号在以前做过的那份成品上局部修改：交出每处要改的原文和改成的新文，可以一次交好几处，其余原样不动，生成新的一版。原文要和原稿一字不差，并且只对得上一处。"

    /**
     * No field is required, so an empty call lists everything. The type enum is lowercase even
     * though the descriptions say PPT, Word and Excel.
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
     * Neither field is required, and filling one is enough.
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
}
